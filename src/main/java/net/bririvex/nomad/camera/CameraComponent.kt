/*
 * Dagger component that injects the photogrammetry activity with bindings from CameraModule.
 */
package net.bririvex.nomad.camera

import dagger.Component

@Component(modules = [CameraModule::class])
interface CameraComponent {
    fun inject(photogrammetryActivity: PhotogrammetryActivity)
}
