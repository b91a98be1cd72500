/*
 * Lifecycle listener where only onActivated must be implemented; the deactivate and update
 * callbacks do nothing.
 */
package net.bririvex.ar.nodes

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node

interface OnActivatedListener : Node.LifecycleListener {
    override fun onDeactivated(node: Node) {}
    override fun onUpdated(node: Node, frameTime: FrameTime) {}
}
