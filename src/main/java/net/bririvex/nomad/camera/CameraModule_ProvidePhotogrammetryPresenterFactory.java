/*
 * Supplies PhotogrammetryPresenter instances to Dagger by passing each get call to
 * CameraModule.providePhotogrammetryPresenter; Preconditions.checkNotNull throws a
 * NullPointerException if the module returns null.
 */
package net.bririvex.nomad.camera;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CameraModule_ProvidePhotogrammetryPresenterFactory implements Factory<PhotogrammetryPresenter> {
    private final CameraModule module;

    public CameraModule_ProvidePhotogrammetryPresenterFactory(CameraModule module) {
        this.module = module;
    }

    @Override
    public PhotogrammetryPresenter get() {
        return Preconditions.checkNotNull(module.providePhotogrammetryPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static CameraModule_ProvidePhotogrammetryPresenterFactory create(CameraModule module) {
        return new CameraModule_ProvidePhotogrammetryPresenterFactory(module);
    }

    /**
     * Static path to the same provider method on a given module instance, with the same null check
     * and no factory object.
     */
    public static PhotogrammetryPresenter proxyProvidePhotogrammetryPresenter(CameraModule instance) {
        return Preconditions.checkNotNull(instance.providePhotogrammetryPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
