/*
 * Applies color and texture changes to whichever object is currently selected through objectId.
 * Both calls do nothing to the scene while objectId is null.
 */
package net.bririvex.ar.menu.customization

import android.net.Uri
import android.util.Log
import com.google.ar.sceneform.rendering.Color
import net.bririvex.ar.ecs.SystemsCoordinator

class MaterialEditor(private val systemsCoordinator: SystemsCoordinator) {

    var objectId: String? = null

    fun changeColor(color: Color) {
        objectId?.run {
            systemsCoordinator.registerColor(this, 0, color)
        }
    }

    fun changeTexture(textureName: String) {
        val textureUri = Uri.parse("file:///android_asset/textures/$textureName")

        objectId?.run {
            systemsCoordinator.registerDefaultTexture(this, 0, textureUri = textureUri)
            // The texture is registered before it is applied to the object's instances.
            systemsCoordinator.decorationSystem.applyTextureToAllObjectInstances(this)

        }
        // Logs even when objectId is null, in which case no texture was applied.
        Log.i("DecorationContainer", "apply texture: ${textureUri.path}, objectId: $objectId")

    }
}
