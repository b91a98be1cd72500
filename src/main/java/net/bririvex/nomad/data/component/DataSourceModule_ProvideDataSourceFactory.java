/*
 * Adapts DataSourceModule.provideDataSource() to Dagger's Factory interface, rejecting a null
 * result with a NullPointerException carrying a fixed message. get() calls the module every time;
 * single-instance caching comes from the DoubleCheck wrapper the component applies.
 */
package net.bririvex.nomad.data.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import net.bririvex.nomad.database.LocalFilesDataSource;

public final class DataSourceModule_ProvideDataSourceFactory
    implements Factory<LocalFilesDataSource> {
  private final DataSourceModule module;

  public DataSourceModule_ProvideDataSourceFactory(DataSourceModule module) {
    this.module = module;
  }

  @Override
  public LocalFilesDataSource get() {
    return Preconditions.checkNotNull(
        module.provideDataSource(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataSourceModule_ProvideDataSourceFactory create(DataSourceModule module) {
    return new DataSourceModule_ProvideDataSourceFactory(module);
  }

  /**
   * Same null-checked call as get(), made on a module instance without creating a factory.
   */
  public static LocalFilesDataSource proxyProvideDataSource(DataSourceModule instance) {
    return Preconditions.checkNotNull(
        instance.provideDataSource(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
