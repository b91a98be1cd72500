/*
 * Computes a polygon's perimeter and area from its segments and attaches a label showing both at
 * the centre of its bounding box. render does the geometry synchronously, then waits for the
 * subclass's view renderable future. When it completes, render creates the label node, fills its
 * area and perimeter TextViews and stores it in labelNode. Subclasses choose the layout, the
 * background and how the node is created and kept updated.
 */
package net.bririvex.measuring.nodes.area

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.widget.TextView
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import net.bririvex.arutils.math.plus
import net.bririvex.arutils.math.toVector3
import net.bririvex.measuring.R
import net.bririvex.measuring.disableShadows
import net.bririvex.measuring.components.Segment
import net.bririvex.measuring.components.Shape
import net.bririvex.measuring.components.distanceTo
import net.bririvex.measuring.components.flattenTo2D
import net.bririvex.measuring.components.aabb
import net.bririvex.measuring.nodes.labels.BaseLabelNode
import net.bririvex.measuring.unitsettings.UnitSettings
import net.bririvex.measuring.unitsettings.distanceToSquareUnitsTransform
import net.bririvex.measuring.unitsettings.distanceToStringTransform
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import kotlin.math.abs

abstract class AreaLabelsRenderer<T : BaseLabelNode>(private val provideContext: () -> Context) {
   /**
    * Stays null until the renderable future in render completes, so readers must handle null.
    */
   abstract var labelNode: T?
   abstract val onUpdateListener: Node.LifecycleListener

   fun render(shape: Shape, parent: Node) {
      val (downBackLeft, upForwardRight) = shape.aabb

      // Counts as horizontal when the box spreads more along both x and z than along y, e.g. x and z
      // spread 2 and y spread 0.1.
      val isShapeOnHorizontalPlane = isShapeOnHorizontalPlane(downBackLeft, upForwardRight)

      // Midpoint of the two box corners; for example, corners (0,0,0) and (2,0,4) give (1,0,2).
      val label2dPosition = (downBackLeft + upForwardRight).scaled(0.5f)

      val polygonPerimeter = calculatePolygonPerimeter(shape.segments)
      val polygonArea = calculatePolygonArea(shape, isShapeOnHorizontalPlane)

      // Area and perimeter are computed before this call, so the callback only uses captured
      // values.
      setupViewRenderable(provideContext()).thenAccept(Consumer { viewRenderable ->
         viewRenderable.disableShadows()

         // Area text is filled before perimeter text, so updateLabelText receives the perimeter
         // string last.
         val labelNode = addLabelNode(viewRenderable, label2dPosition, parent).apply {
            fillTextArea(this, polygonArea, viewRenderable)
            fillTextPerimeter(this, polygonPerimeter, viewRenderable)
         }

         this.labelNode = labelNode
      })
   }

   private fun isShapeOnHorizontalPlane(downBackLeft: Vector3, upForwardRight: Vector3): Boolean {
      val horizontalSpread = minOf(abs(downBackLeft.x - upForwardRight.x), abs(downBackLeft.z - upForwardRight.z))
      val verticalSpread = downBackLeft.y - upForwardRight.y
      return abs(horizontalSpread) > abs(verticalSpread)
   }

   private fun calculatePolygonPerimeter(segments: List<Segment>): Float {
      // Sums each segment's start-to-end distance. An empty list gives 0, and the closing edge
      // counts only if a segment for it exists.
      return segments.fold(0f) { perimeter, it -> perimeter + it.start.toVector3().distanceTo(it.end.toVector3()) }
   }

   // Shoelace formula
   private fun polygonArea(x: List<Float>, y: List<Float>, numPoints: Int): Float {
      var area = 0f
      // j starts at the last vertex, so the first term pairs it with vertex 0 and closes the
      // polygon. For the unit square (0,0),(1,0),(1,1),(0,1) the sum is -2 and the result is 1.
      // With no points the loop is skipped and 0 is returned.
      var j = numPoints - 1
      for (i in 0 until numPoints) {
         area += (x[j] + x[i]) * (y[j] - y[i])
         j = i
      }
      return abs(area / 2)
   }

   private fun calculatePolygonArea(shape: Shape, isShapeOnHorizontalPlane: Boolean): Float {
      // Each segment gives one 2D point, and segment order is the vertex order the shoelace sum
      // relies on. A vertical shape that runs along z is flattened onto z and y.
      val (min, max) = shape.aabb
      // A tie between the z and x extents goes to flattenTo2D; index 2 is z and index 1 is y of
      // the segment start.
      val runsAlongZ = !isShapeOnHorizontalPlane && abs(max.z - min.z) > abs(max.x - min.x)
      val preparedPoints = shape.segments.map {
         if (runsAlongZ) Pair(it.start[2], it.start[1]) else it.flattenTo2D(isShapeOnHorizontalPlane)
      }
      val (x, y) = preparedPoints.unzip()
      return polygonArea(x, y, x.count())
   }

   private fun fillTextPerimeter(node: BaseLabelNode, polygonPerimeter: Float, renderable: ViewRenderable) {
      val measuredDistanceToString = distanceToStringTransform(polygonPerimeter, UnitSettings.Settings.unit)
      val perimeterText = provideContext().getString(R.string.measuring_perimeter_title, measuredDistanceToString)

      with(renderable.view.findViewById<TextView>(R.id.perimeter)) {
         text = perimeterText
         background = setProperBackground(provideContext())
      }

      node.updateLabelText(perimeterText)
   }

   private fun fillTextArea(node: BaseLabelNode, polygonArea: Float, renderable: ViewRenderable) {
      val measuredDistanceToSquareString = distanceToSquareUnitsTransform(polygonArea, UnitSettings.Settings.unit)
      val path_area = provideContext().getString(R.string.measuring_text_path_area, measuredDistanceToSquareString)
      // For example, "3 m" becomes "3 m2", with only the added 2 shown as a half-size superscript.
      val areaText = path_area.addSmallSuperscriptSuffix()

      with(renderable.view.findViewById<TextView>(R.id.area)) {
         setText(areaText, TextView.BufferType.SPANNABLE)
         background = setProperBackground(provideContext())
      }

      // The label gets plain text, since toString drops the spans.
      node.updateLabelText(areaText.toString())
   }

   private fun String.addSmallSuperscriptSuffix(): SpannableString {
      val measuredDistanceAreaToString = this + "2"
      return SpannableString(measuredDistanceAreaToString).apply {
         addSpan(SuperscriptSpan())
         addSpan(RelativeSizeSpan(0.5f))
      }
   }

   private fun SpannableString.addSpan(span: MetricAffectingSpan) {
      // Spans just the final character, so the text before it keeps its normal size and baseline.
      this.setSpan(span, length.dec(), length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
   }

   abstract fun addLabelNode(renderable: ViewRenderable, position: Vector3, parent: Node): T

   abstract fun setProperBackground(context: Context): Drawable?

   abstract fun setupViewRenderable(context: Context): CompletableFuture<ViewRenderable>
}
