/*
 * Area label renderer whose label scales with the scene. The view keeps its default sizing and the
 * label uses the standard label background. Each update of the parent node asks the label node to
 * update itself.
 */
package net.bririvex.measuring.nodes.area

import android.content.Context
import android.graphics.drawable.Drawable
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import net.bririvex.measuring.R
import net.bririvex.measuring.nodes.labels.ScalableLabelNode
import java.util.concurrent.CompletableFuture

class ScalableAreaLabelsRenderer(
   provideContext: () -> Context
) : AreaLabelsRenderer<ScalableLabelNode>(provideContext) {

   override var labelNode: ScalableLabelNode? = null
   override val onUpdateListener = object : Node.LifecycleListener {
      // Returns Unit while labelNode is still null, before render's future has completed.
      override fun onUpdated(node: Node, frameTime: FrameTime) = labelNode?.update() ?: Unit

      override fun onActivated(node: Node) {}

      override fun onDeactivated(node: Node) {}
   }

   override fun setupViewRenderable(context: Context): CompletableFuture<ViewRenderable> {
      return ViewRenderable.builder()
         .setView(context, R.layout.area_label)
         .build()
   }

   override fun addLabelNode(renderable: ViewRenderable, position: Vector3, parent: Node): ScalableLabelNode {
      return ScalableLabelNode(renderable, parent).apply {
         worldPosition = position
         // The listener is registered on the parent, not the label, so it fires on the parent's
         // updates.
         parent.addLifecycleListener(onUpdateListener)
      }
   }

   override fun setProperBackground(context: Context): Drawable? {
      return context.getDrawable(R.drawable.label_background)
   }
}
