/*
 * Dagger module that returns the FileListRepository given at construction, making that one object
 * the singleton every injection target receives.
 */
package net.bririvex.nomad.data.component

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import net.bririvex.nomad.filelist.FileListRepository

@Module
class FileListRepositoryModule(
    val fileListRepository: FileListRepository
) {

    @Provides
    @Singleton
    fun provideFileListRepository(): FileListRepository {
        return fileListRepository
    }
}
