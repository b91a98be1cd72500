/*
 * Debug helpers that draw a translucent box around a node's Box collision shape, remove it again,
 * or mark the world origin with a small red sphere. Materials are built asynchronously, so each
 * shape node is attached in the completion callback. The WeakReference<Context> helpers throw
 * IllegalStateException once the context has been cleared.
 */
package net.bririvex.ar.utils

import android.content.Context
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.Scene
import java.lang.ref.WeakReference

const val OPAQUE_BLUE = 0x000000FF
const val OPAQUE_GREEN = 0x0000FF00
/**
 * Adding puts 0x55 in the top byte, so 0x55000000 + 0x0000FF00 gives 0x5500FF00.
 */
const val TRANSPARENT_GREEN = 0x55000000.toInt() + OPAQUE_GREEN
const val TRANSPARENT_BLUE = 0x55000000.toInt() + OPAQUE_BLUE
const val TRANSPARENT_GRAY = 0x55D3D3D3.toInt()
const val TRANSPARENT_RED = 0x55FF0000.toInt()
const val OPAQUE_WHITE = 0x00000000.toInt()
const val OPAQUE_RED = 0x00FF0000

/**
 * Requires the node's collisionShape to be a Box, otherwise the cast throws. The cube is made 5%
 * larger so it encloses the shape. The given rotation, when present, overrides the world rotation
 * the box would inherit from this node.
 */
fun Node.showBoundingBox(boxColorInt: Int,
                         worldRotationCompensation: Quaternion? = null,
                         contextRef: WeakReference<Context>) {
    contextRef.withContextDo { context ->
        (collisionShape as Box).let { collisionShape ->
            MaterialFactory.makeTransparentWithColor(context, Color(boxColorInt))
                .thenAccept {
                    val renderable = ShapeFactory.makeCube(collisionShape.size.scaled(1.05F),
                        collisionShape.center,
                        it)
                    Node().apply {
                        this.renderable = renderable
                        worldRotationCompensation?.let { worldRotation = it }
                    }
                        .setParent(this)
                }
        }
    }
}

/**
 * Removes every child, not only the bounding-box nodes.
 */
fun Node.removeBoundingBox() {
    // iterate over a copy, removing children changes the live list
    children.toList().forEach { removeChild(it) }
}

fun showWorldOrigin(contextRef: WeakReference<Context>, scene: Scene) {
    contextRef.withContextDo { context ->
        MaterialFactory.makeOpaqueWithColor(context, Color(0xFFFF0000.toInt()))
            .thenAccept {
                // A sphere of radius 0.01 centred on the world origin and attached directly to the
                // scene.
                val renderable = ShapeFactory.makeSphere(0.01F, Vector3(), it)
                Node().apply {
                    this.renderable = renderable
                    worldPosition = Vector3()
                    scene.addChild(this)
                }
            }
    }
}

fun WeakReference<Context>.withContextDo(action: (context: Context) -> Unit) {
    val context = this.get() ?: throw IllegalStateException("Expected active context")
    action(context)
}

fun <T> WeakReference<Context>.withContextInvoke(function: (context: Context) -> T): T {
    val context = this.get()
    val result = context?.let(function)
    // A null result from function also throws, in the same way as a cleared context.
    return result ?: throw IllegalStateException("Expected active context")
}
