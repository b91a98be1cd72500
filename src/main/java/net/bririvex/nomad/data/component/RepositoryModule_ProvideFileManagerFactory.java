/*
 * Adapts RepositoryModule.provideFileManager() to Dagger's Factory interface, rejecting a null
 * Repository with a NullPointerException. get() calls the module anew each time, so
 * DaggerDataComponent wraps this factory in DoubleCheck to share one Repository.
 */
package net.bririvex.nomad.data.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import net.bririvex.nomad.data.Repository;

public final class RepositoryModule_ProvideFileManagerFactory implements Factory<Repository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvideFileManagerFactory(RepositoryModule module) {
    this.module = module;
  }

  @Override
  public Repository get() {
    return Preconditions.checkNotNull(
        module.provideFileManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RepositoryModule_ProvideFileManagerFactory create(RepositoryModule module) {
    return new RepositoryModule_ProvideFileManagerFactory(module);
  }

  /**
   * Static variant needing only a module instance, with the same null check.
   */
  public static Repository proxyProvideFileManager(RepositoryModule instance) {
    return Preconditions.checkNotNull(
        instance.provideFileManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
