/*
 * Dagger module that builds the photogrammetry presenter from the view and destination folder
 * given to its constructor.
 */
package net.bririvex.nomad.camera

import dagger.Module
import dagger.Provides

/**
 * Injector extension for presenter
 */
@Module
class CameraModule(val view: CameraContracts.PhotogrammetryContract.View, private val destinationFolder: String) {

    @Provides
    fun providePhotogrammetryPresenter(): PhotogrammetryPresenter {
        // The provider has no scope, so each injection builds a new presenter.
        return PhotogrammetryPresenter(view, this.destinationFolder)
    }
}
