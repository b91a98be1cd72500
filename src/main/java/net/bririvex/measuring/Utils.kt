/*
 * Helpers for Sceneform nodes and materials, UI and vibration feedback, and loading a Measurement
 * from a JSON file. The shape helpers build a shape at the node's origin, turn off its shadows and
 * assign it as the node's renderable. The textured material is built asynchronously.
 */
package net.bririvex.measuring

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.ImageView

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CompletableFuture

import kotlinx.serialization.json.Json

import net.bririvex.measuring.components.Measurement

fun Node.addDotRenderable(material: Material, radiusScale: Float = 1f) {
    val radius = Constants.dotRadius * radiusScale

    // The sphere is centred at the node's local origin, and radiusScale multiplies the base
    // radius, so a scale of 2 doubles Constants.dotRadius.
    ShapeFactory.makeSphere(radius, Vector3.zero(), material).apply {
        this.disableShadows()
        this@addDotRenderable.renderable = this
    }
}

fun Node.addTargetRenderable(material: Material) {
    // A zero y extent makes the cube a flat square in the x-z plane.
    val size = Vector3(Constants.targetSize, 0f, Constants.targetSize)

    ShapeFactory.makeCube(size, Vector3.zero(), material).apply {
        this.disableShadows()
        this@addTargetRenderable.renderable = this
    }
}

fun makeTransparentMaterialWithTexture(context: Context, texture: Texture): CompletableFuture<Material> {
    return Material.builder()
        .setSource(context, R.raw.sceneform_transparent_textured_material)
        .build()
        .thenApply {
            // The texture and PBR values are set only after the material build completes, so
            // callers must wait on the returned future.
            it.setTexture("texture", texture)
            it.applyPbrParams()
            return@thenApply it
        }
}

fun Material.applyPbrParams() {
    setFloat("metallic", 0f)
    setFloat("roughness", 1f)
    setFloat("reflectance", 0f)
}

fun Node.remove() {
    this.parent?.removeChild(this)
}

fun getTimeStamp(): String {
    // The time fields are separated by hyphens, so the stamp can go into the file names built by
    // composeFileName.
    return SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(Date())
}

fun getMeasurement(measurementPath: String): Measurement {
    val measurementJson = readJson(measurementPath)
    return Json.decodeFromString<Measurement>(measurementJson)
}

fun ImageView.setButtonEnabled(enabled: Boolean) {
    isEnabled = enabled
    // A disabled button stays visible but is drawn at half opacity.
    alpha = if (enabled) 1.0f else 0.5f
}

fun Renderable.disableShadows() {
    isShadowReceiver = false
    isShadowCaster = false
}

private fun readJson(measurementPath: String): String {
    return StringBuilder().apply {
        // forEachLine drops line terminators, so the lines are joined directly; JSON still parses
        // because raw newlines are only whitespace between tokens.
        File(measurementPath).forEachLine { append(it) }
    }.toString()
}

fun vibrate(context: Context) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    // From API 26 the pulse goes through VibrationEffect; older devices use the millisecond
    // overload, and both vibrate for 50 ms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        vibrator.vibrate(50)
    }
}
