package net.bririvex.ar.ecs.components

import net.bririvex.ar.vgx.data.VGXLight
import net.bririvex.architecture.ecs.Component

/**
 * Component that holds the data necessary to build a sceneform light
 */
class LightComponent(val light: VGXLight):Component {

}
