/*
 * Receives the built renderable containers, or a scene with too many objects that awaits user
 * action.
 */
package net.bririvex.ar.vgx

import net.bririvex.ar.RenderableContainer

interface BuildRenderablePipelineListener {
    fun onAllRenderablesBuiltFromVGX(containers: List<RenderableContainer>)
    fun onUserActionNeededTooManyObjects(sceneformScene: SceneFormScene)
}
