/*
 * Area label renderer whose label keeps a fixed on-screen size. The scale settings' sizer sizes
 * the view. The label node's own lifecycle listener turns the label each frame and undoes zoom
 * scaling using the current scale coefficient. Labels use the viewer label background.
 */
package net.bririvex.measuring.nodes.area

import android.content.Context
import android.graphics.drawable.Drawable
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import net.bririvex.measuring.R
import net.bririvex.measuring.nodes.labels.FixedSizeLabelNode
import net.bririvex.measuring.viewmeasure.ScaleSettings
import java.util.concurrent.CompletableFuture

class FixedSizeAreaLabelsRenderer(
   private val scaleSettings: ScaleSettings,
   provideContext: () -> Context
) : AreaLabelsRenderer<FixedSizeLabelNode>(provideContext) {

   /**
    * Set by render once the renderable is built; the listener's null-checked calls do nothing on
    * frames before that.
    */
   override var labelNode: FixedSizeLabelNode? = null

   override val onUpdateListener = object : Node.LifecycleListener {
      override fun onUpdated(node: Node, frameTime: FrameTime) {
         // A null coefficient is treated as 1, meaning there is no zoom to undo.
         val currentScaleCoeff = scaleSettings.getScaleCoeff() ?: 1f
         labelNode?.updateLabelRotation()
         labelNode?.revertZoomScaling(currentScaleCoeff)
      }

      override fun onActivated(node: Node) {}

      override fun onDeactivated(node: Node) {}
   }

   override fun setupViewRenderable(context: Context): CompletableFuture<ViewRenderable> {
      return ViewRenderable.builder()
         .setView(context, R.layout.area_label)
         .setSizer(scaleSettings.areaLabelViewSizer)
         .build()
   }

   override fun addLabelNode(renderable: ViewRenderable, position: Vector3, parent: Node): FixedSizeLabelNode {
      return FixedSizeLabelNode(renderable, parent).apply {
         worldPosition = position
         // The listener is added to the label node itself, so it runs on that node's updates.
         addLifecycleListener(onUpdateListener)
      }
   }

   override fun setProperBackground(context: Context): Drawable? {
      return context.getDrawable(R.drawable.viewer_label_background)
   }
}
