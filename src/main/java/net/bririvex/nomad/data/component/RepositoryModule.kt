/*
 * Dagger module that supplies the Repository passed to its constructor as the component's single
 * Repository.
 */
package net.bririvex.nomad.data.component

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import net.bririvex.nomad.data.Repository

@Module
class RepositoryModule(
        val repository: Repository
) {

    @Provides
    @Singleton
    fun provideFileManager(): Repository {
        return repository
    }
}
