/*
 * Loads and keeps the shared Sceneform materials and builds the grid texture. Each initializer
 * starts an asynchronous load, and its callback assigns one `lateinit` property and then runs an
 * optional completion action. Reading a property before its future completes throws
 * `UninitializedPropertyAccessException`. The teal and orange materials are copied lazily from
 * `whiteMaterial`, so the white load must finish before either is first read.
 */
package net.bririvex.measuring

import android.content.Context
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Texture
import java.util.concurrent.CompletableFuture

object MaterialBuilder {
    private const val COLOR_MATERIAL_DUMMY_PATH = "materialDummyColor.sfb"

    /**
     * Three-argument colors, so alpha is left at the `Color` default.
     */
    internal val tealColor = Color(0f, 0.74f, 0.71f)
    internal val orangeColor = Color(1f, 0.51f, 0.0f)
    /**
     * Four floats are red, green, blue and alpha, so both wall colors carry their own
     * transparency.
     */
    private val UNSELECTED_WALL_COLOR = Color(0.0f, 0.05f, 0.05f, 0.05f)
    private val SELECTED_WALL_COLOR = Color(0.0f, 0.25f, 0.25f, 0.25f)

    lateinit var targetMaterial: Material
        private set
    lateinit var whiteMaterial: Material
        private set
    lateinit var unselectedWallMaterial: Material
        private set
    lateinit var selectedWallMaterial: Material
        private set

    /**
     * Built once, on first access, as a copy, so changing its color leaves `whiteMaterial`
     * untouched. If `whiteMaterial` is still unset, access throws, and `lazy` retries on the next
     * read.
     */
    val tealMaterial: Material by lazy { whiteMaterial.makeCopy().apply {
        setFloat3("color", tealColor)
    } }
    val orangeMaterial: Material by lazy { whiteMaterial.makeCopy().apply {
        setFloat3("color", orangeColor)
    } }

    /**
     * The four loads complete in no fixed order and report nothing back, so a caller that needs a
     * material must not read it right after this returns.
     */
    fun initializeAllMaterials(context: Context) {
        initializeWhiteMaterial(context)
        initializeTargetMaterial(context)
        initializeUnselectedWallMaterial(context)
        initializeSelectedWallMaterial(context)
    }

    /**
     * Public with a completion action, so a caller can wait for white before touching
     * `tealMaterial` or `orangeMaterial`.
     */
    fun initializeWhiteMaterial(context: Context, onCompleteAction: () -> Unit = {}) {
        MaterialFactory.makeOpaqueWithColor(context, Color(0xffffff))
            .thenAccept { material ->
                material.applyPbrParams()
                whiteMaterial = material
                onCompleteAction()
            }
    }

    private fun initializeTargetMaterial(context: Context, onCompleteAction: () -> Unit = {}) {
        // Two chained futures: the texture loads first, then a transparent material is made from
        // it. If either fails, `thenAccept` is skipped, so `targetMaterial` stays unset and the
        // action never runs.
        Texture.builder()
            .setSource(context, R.drawable.ic_target)
            .build()
            .thenAccept { texture ->
                makeTransparentMaterialWithTexture(context, texture)
                    .thenAccept { material ->
                    targetMaterial = material
                    onCompleteAction()
                }
            }
    }

    private fun initializeUnselectedWallMaterial(context: Context, onCompleteAction: () -> Unit = {}) =
        createDummyRenderable(COLOR_MATERIAL_DUMMY_PATH, context)
            .thenAccept {
                // Takes over the material of the freshly loaded model rather than building one
                // from scratch.
                val wallMaterial = it.material
                // `setFloat4` writes all four channels, so the wall's alpha is applied too.
                wallMaterial.setFloat4("color", UNSELECTED_WALL_COLOR)
                unselectedWallMaterial = wallMaterial
                onCompleteAction()
            }

    private fun initializeSelectedWallMaterial(context: Context, onCompleteAction: () -> Unit = {}) =
        createDummyRenderable(COLOR_MATERIAL_DUMMY_PATH, context)
            .thenAccept {
                val wallMaterial = it.material
                wallMaterial.setFloat4("color", SELECTED_WALL_COLOR)
                selectedWallMaterial = wallMaterial
                onCompleteAction()
            }

    fun buildGridTexture(context: Context): CompletableFuture<Texture> {
        // `REPEAT` tiles the grid when texture coordinates go past 0..1; linear filters smooth
        // scaling both ways.
        val sampler = Texture.Sampler.builder()
            .setMinFilter(Texture.Sampler.MinFilter.LINEAR)
            .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
            .setWrapMode(Texture.Sampler.WrapMode.REPEAT).build()
        return Texture.builder()
            .setSource(context, R.drawable.grid_hex_dots)
            .setSampler(sampler)
            .build()
    }

    // Loads a renderable from the assets only to take over its material.
    private fun createDummyRenderable(path : String, context: Context) : CompletableFuture<ModelRenderable> {
        return ModelRenderable.builder()
            .setSource(context) {context.assets.open(path)}
            .build()
    }
}
