/*
 * Adapts FileListRepositoryModule.provideFileListRepository() to Dagger's Factory interface,
 * turning a null result into a NullPointerException with a fixed message.
 */
package net.bririvex.nomad.data.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import net.bririvex.nomad.filelist.FileListRepository;

public final class FileListRepositoryModule_ProvideFileListRepositoryFactory
    implements Factory<FileListRepository> {
  private final FileListRepositoryModule module;

  public FileListRepositoryModule_ProvideFileListRepositoryFactory(
      FileListRepositoryModule module) {
    this.module = module;
  }

  /**
   * No caching: each get() asks the module again, so repeated calls return whatever the module
   * returns each time.
   */
  @Override
  public FileListRepository get() {
    return Preconditions.checkNotNull(
        module.provideFileListRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static FileListRepositoryModule_ProvideFileListRepositoryFactory create(
      FileListRepositoryModule module) {
    return new FileListRepositoryModule_ProvideFileListRepositoryFactory(module);
  }

  /**
   * Static form of get() for callers that hold only the module, applying the same null check.
   */
  public static FileListRepository proxyProvideFileListRepository(
      FileListRepositoryModule instance) {
    return Preconditions.checkNotNull(
        instance.provideFileListRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
