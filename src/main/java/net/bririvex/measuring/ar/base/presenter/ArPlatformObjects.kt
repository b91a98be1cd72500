/*
 * Bundles the Sceneform scene, transformation system and plane renderer so they can be passed
 * together as one value.
 */
package net.bririvex.measuring.ar.base.presenter

import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.rendering.PlaneRenderer
import com.google.ar.sceneform.ux.TransformationSystem

data class ArPlatformObjects (
    val scene: Scene,
    val transformationSystem: TransformationSystem,
    val planeRenderer: PlaneRenderer,
)
