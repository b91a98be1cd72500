/*
 * Dagger module that returns the LocalFilesDataSource passed to its constructor, so an object
 * built outside Dagger becomes the injected singleton.
 */
package net.bririvex.nomad.data.component

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import net.bririvex.nomad.database.LocalFilesDataSource

@Module
class DataSourceModule(
    val localFilesDataSource: LocalFilesDataSource
) {

    @Provides
    @Singleton
    fun provideDataSource(): LocalFilesDataSource {
        return localFilesDataSource
    }
}
