/*
 * Gives the submeshes of model instances their colour and texture materials. initialize has to
 * finish before anything else is called. It keeps a weak reference to the context, loads four
 * dummy models in parallel to take their materials as templates, and then derives the six
 * predefined materials from the textured template. The apply methods pair each instance node with
 * the mesh entities of the same object. For each mesh they reuse the material cached on its
 * decoration data, or else they build one from a template copy and cache it on that data. The
 * material is then set on the renderable submesh whose index matches the mesh. Textures are built
 * lazily and asynchronously. Between activate and deactivate, a change to a mesh's decoration
 * reapplies it to every instance of that object.
 */
package net.bririvex.ar.ecs.systems.decoration

import android.content.Context
import android.util.Log
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Texture
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import net.bririvex.ar.ecs.components.NodeComponent
import net.bririvex.ar.ecs.components.decoration.ColorData
import net.bririvex.ar.ecs.components.decoration.DecorationComponent
import net.bririvex.ar.ecs.components.decoration.TextureData
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.ecs.entities.MeshEntity
import net.bririvex.architecture.ecs.ComponentRegistry
import net.bririvex.architecture.ecs.Entity
import net.bririvex.architecture.ecs.System

private const val SOLID_COLOR_MATERIAL_DUMMY_PATH = "materialDummySolidColor.sfb"
private const val TEXTURED_MATERIAL_DUMMY_PATH = "materialDummyTexture.sfb"
private const val TRANSPARENT_COLOR_MATERIAL_DUMMY_PATH = "materialDummyTransparentColor.sfb"
private const val MASKED_TEXTURED_MATERIAL_DUMMY_PATH = "materialDummyBlendedTexture.sfb"

private const val BASE_COLOR_FACTOR = "baseColorFactor"

class DecorationSystem(
    private val fileId: Int,
    private val decorationRegistry: ComponentRegistry<MeshEntity, DecorationComponent>,
    private val nodesRegistry: ComponentRegistry<InstanceEntity, NodeComponent>
) : System {
    /**
     * The context is held weakly. getContextOrCrash throws if initialize was never called or if
     * the context has been collected.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * All four templates are assigned by prepareTemplateMaterials. Reading any of them before
     * initialize completes throws UninitializedPropertyAccessException.
     */
    private lateinit var transparentColoredMaterialTemplate: Material
    private lateinit var solidColoredMaterialTemplate: Material
    private lateinit var texturedMaterialTemplate: Material
    private lateinit var maskedTexturedMaterialTemplate: Material
    /**
     * These slots stay null until prepareCustomMaterials has run, and null slots make
     * changeMaterialForAllInstances assign a null material.
     */
    private val predefinedMaterials = PredefinedMaterials()

    /**
     * andThen delays prepareCustomMaterials until all four template loads have completed, because
     * that step copies texturedMaterialTemplate.
     */
    fun initialize(context: Context): Completable {
        contextRef = WeakReference(context)
        return prepareTemplateMaterials()
            .andThen(Completable.fromRunnable { prepareCustomMaterials() })
    }

    /**
     * Covers every instance node that has a renderable. For submesh indices 0 to submeshCount-1 it
     * builds MeshEntity(objectId, i), so a renderable with 3 submeshes gets meshes 0, 1 and 2.
     * Meshes whose data is not TextureData are skipped.
     */
    fun applyDefaultTextures() {
        nodesRegistry.components
            .filter(::getEntriesWithRenderable)
            .forEach(::applyTexturesToAllSubmeshes)
    }

    /**
     * Pairs each instance of the object with each registered mesh of that object, so 2 instances
     * and 3 meshes give 6 applications. Submesh indices that have no registered mesh entity are
     * not reached.
     */
    fun applyTextureToAllObjectInstances(objectId: String) {
        nodesRegistry.entities()
            .filterInstanceByObjectId(objectId)
            .map { it to decorationRegistry.entities().filterByObjectId(objectId) }
            .flatMap(::pairInstanceToMesh)
            .forEach(::applyTextureToMesh)
    }

    /**
     * This is the colour counterpart of applyDefaultTextures and is limited in the same way to
     * ColorData meshes.
     */
    fun applyDefaultColours() {
        nodesRegistry.components
            .filter(::getEntriesWithRenderable)
            .forEach(::applyColorsToAllSubmeshes)
    }

    fun changeMaterialForAllInstances(objectId: String, material: PredefinedMaterial) {
        nodesRegistry.entities()
            .filterInstanceByObjectId(objectId)
            .forEach {
                // The result is null if initialize has not yet prepared the predefined materials.
                val newMaterial: Material? = when (material) {
                    PredefinedMaterial.SHINY_METAL -> predefinedMaterials.shinyMetalTexturedMaterial?.makeCopy()
                    PredefinedMaterial.ROUGH_METAL -> predefinedMaterials.roughMetalTexturedMaterial?.makeCopy()
                    PredefinedMaterial.REFLECTIVE_PLASTIC -> predefinedMaterials.reflectiveTexturedPlasticMaterial?.makeCopy()
                    PredefinedMaterial.GEMSTONE -> predefinedMaterials.gemstoneTexturedMaterial?.makeCopy()
                    PredefinedMaterial.SANDSTONE -> predefinedMaterials.sandstoneTexturedMaterial?.makeCopy()
                    PredefinedMaterial.ROUGH_FABRIC -> predefinedMaterials.roughFabricMaterial?.makeCopy()
                }

                nodesRegistry.get(it)
                    ?.node
                    ?.renderable
                    ?.material = newMaterial

                // Swapping the material drops the colour and texture parameters, so both are set on
                // copies of it, which the object's decoration data then caches and reapplies.
                decorationRegistry.entities().filterByObjectId(it.objectId).forEach { mesh ->
                    when (val data = decorationRegistry.get(mesh)?.currentDecorationData) {
                        is ColorData -> data.material = newMaterial?.makeCopy()?.also { copy ->
                            copy.setFloat4(BASE_COLOR_FACTOR, data.color)
                        }
                        is TextureData -> data.material = newMaterial?.makeCopy()?.also { copy ->
                            data.builtTexture?.let { texture -> copy.setTexture("texture", texture) }
                            copy.setFloat4(BASE_COLOR_FACTOR, data.color)
                        }
                        // The decoration component is missing or holds no data, so there is
                        // nothing to rebuild.
                        null -> {}
                    }
                }
                // Each of these passes reaches every instance of the object, not only the current
                // one.
                applyColorToAllInstances(it.objectId)
                applyTextureToAllObjectInstances(it.objectId)
            }

        applyTextureToAllObjectInstances(objectId)
    }

    /**
     * Only MeshEntity changes lead to any work. The data type chooses between reapplying the
     * colour and reapplying the texture.
     */
    override fun onEntityChanged(entity: Entity) {
        if (entity is MeshEntity) {
            decorationRegistry.get(entity)?.let {
                when (it.currentDecorationData) {
                    is ColorData -> {
                        applyColorToAllInstances(entity.objectId)
                    }
                    is TextureData -> {
                        applyTextureToAllObjectInstances(entity.objectId)
                    }
                }
            }

        }
    }

    /**
     * Changes to the decoration registry reach onEntityChanged only between activate and
     * deactivate.
     */
    override fun activate() {
        decorationRegistry.subscribe(this)
    }

    override fun deactivate() {
        decorationRegistry.unsubscribe(this)
    }

    /**
     * Uses the same instance-to-mesh pairing as applyTextureToAllObjectInstances, but applies
     * colour.
     */
    private fun applyColorToAllInstances(objectId: String) {
        nodesRegistry.entities()
            .filterInstanceByObjectId(objectId)
            .map { it to decorationRegistry.entities().filterByObjectId(objectId) }
            .flatMap(::pairInstanceToMesh)
            .forEach(::applyColorToMesh)
    }

    /**
     * Unpacks the (instance, mesh) pair produced by pairInstanceToMesh and passes the two values
     * in mesh-first order.
     */
    private fun applyColorToMesh(instanceToMesh: Pair<InstanceEntity, MeshEntity>) {
        val (instanceEntity, meshEntity) = instanceToMesh
        applyColorToMesh(meshEntity, instanceEntity)
    }

    private fun applyTextureToMesh(instanceToMesh: Pair<InstanceEntity, MeshEntity>) {
        val (instanceEntity, meshEntity) = instanceToMesh
        applyTextureToMesh(meshEntity, instanceEntity)
    }


    /**
     * All six presets start from the textured template and differ only in metallic, roughness and
     * reflectance. For example, rough metal is 1, 0.6 and 0.
     */
    private fun prepareCustomMaterials() {
        val materialTemplate = texturedMaterialTemplate
        predefinedMaterials.apply {
            shinyMetalTexturedMaterial = materialTemplate.makeCopy().setMaterial(1f,0f,0f)
            roughMetalTexturedMaterial = materialTemplate.makeCopy().setMaterial(1f,0.6f,0f)
            reflectiveTexturedPlasticMaterial = materialTemplate.makeCopy().setMaterial(0f,0f,0.56f)
            gemstoneTexturedMaterial = materialTemplate.makeCopy().setMaterial(0f,0f,1f)
            sandstoneTexturedMaterial = materialTemplate.makeCopy().setMaterial(0f,0.8f,0.1f)
            roughFabricMaterial = materialTemplate.makeCopy().setMaterial(0f,0.8f,0.5f)
        }
    }

    /**
     * Returns the receiver so the call can be chained straight after makeCopy.
     */
    private fun Material.setMaterial(metallic: Float, roughness: Float, reflectance: Float) : Material {
        setFloat("metallic",metallic)
        setFloat("roughness",roughness)
        setFloat("reflectance",reflectance)
        return this
    }

    private fun applyTexturesToAllSubmeshes(instanceEntityToNodeComponent: Map.Entry<InstanceEntity, NodeComponent>) {
        val instanceEntity = instanceEntityToNodeComponent.key
        val renderable = instanceEntityToNodeComponent.value.node.renderable
        renderable?.let {
            for (i in 0 until it.submeshCount) {
                applyTextureToMesh(MeshEntity(instanceEntity.objectId, i), instanceEntity)
            }
        }
    }

    private fun applyColorsToAllSubmeshes(instanceEntityToNodeComponent: Map.Entry<InstanceEntity, NodeComponent>) {
        val instanceEntity = instanceEntityToNodeComponent.key
        val renderable = instanceEntityToNodeComponent.value.node.renderable
        renderable?.let {
            for (i in 0 until it.submeshCount) {
                applyColorToMesh(MeshEntity(instanceEntity.objectId, i), instanceEntity)
            }
        }
    }

    private fun getEntriesWithRenderable(entry: Map.Entry<InstanceEntity, NodeComponent>): Boolean =
        entry.value.node.renderable != null

    /**
     * Expands one instance and its mesh list into one pair per mesh. An empty list gives no pairs.
     */
    private fun pairInstanceToMesh(instanceToMeshes: Pair<InstanceEntity, List<MeshEntity>>): List<Pair<InstanceEntity, MeshEntity>> {
        val (instance, meshes) = instanceToMeshes
        return meshes.map { instance to it }
    }

    /**
     * The first destructured component of each entity is compared with objectId.
     */
    private fun Iterable<InstanceEntity>.filterInstanceByObjectId(objectId: String): List<InstanceEntity> =
        filter { (instanceId) -> instanceId == objectId }

    private fun Iterable<MeshEntity>.filterByObjectId(objectId: String): List<MeshEntity> =
        filter { (instanceId) -> instanceId == objectId }

    /**
     * Returns without doing anything when the instance has no node component or the mesh's data is
     * not ColorData.
     */
    private fun applyColorToMesh(meshEntity: MeshEntity, instanceEntity: InstanceEntity) {
        val nodeComponent = nodesRegistry.get(instanceEntity) ?: return
        val colorData = decorationRegistry.get(meshEntity)
            ?.currentDecorationData as? ColorData ?: return

        val color = colorData.color
        // `?:` binds looser than the call chain, so a cached material is used as it is. Only a
        // fresh template copy gets the "color" parameter and is cached. Because the cached
        // material wins, a later change to colorData.color shows only after colorData.material is
        // replaced. An alpha of exactly 1 picks the solid template; any other alpha, such as 0.5,
        // picks the transparent one.
        val materialToApply = colorData.material
            ?: (if (color.a != 1f) transparentColoredMaterialTemplate else solidColoredMaterialTemplate)
                .makeCopy()
                .also { it.setFloat4("color", color) }.also { colorData.material = it }

        // meshIndex picks which submesh of the renderable receives the material.
        nodeComponent.node.renderable?.setMaterial(meshEntity.meshIndex, materialToApply)
    }

    /**
     * The texture is built once and stored in builtTexture, and later calls reuse it. When loading
     * fails, the error is logged and the mesh keeps its current material.
     */
    private fun applyTextureToMesh(meshEntity: MeshEntity, instanceEntity: InstanceEntity) {
        val nodeComponent = nodesRegistry.get(instanceEntity) ?: return
        val textureData = decorationRegistry.get(meshEntity)
            ?.currentDecorationData as? TextureData ?: return

        val loadedTexture = textureData.builtTexture
        // isBlended selects the masked textured template further down.
        val tileTexture = textureData.isBlended

        if (loadedTexture != null) {
            applyTextureToMesh(nodeComponent, meshEntity, loadedTexture, tileTexture, textureData)
        } else {
            createTexture(textureData).thenAccept { texture ->
                textureData.builtTexture = texture
                applyTextureToMesh(nodeComponent, meshEntity, texture, tileTexture, textureData)
            }.exceptionally { throwable ->
                Log.e("SFS", "Texture loading failed for ${textureData.texturePath}", throwable)
                null
            }
        }
    }

    private fun applyTextureToMesh(
        nodeComponent: NodeComponent,
        meshEntity: MeshEntity,
        texture: Texture?,
        tileTexture: Boolean,
        currentData: TextureData
    ) {
        // As in the colour path, a cached material skips the parameter setup. A new copy gets the
        // texture and the base colour factor and is cached on currentData.
        val materialToApply = currentData.material
            ?: (if(tileTexture) maskedTexturedMaterialTemplate else texturedMaterialTemplate)
                .makeCopy()
                .also {
                    it.setTexture("texture", texture)
                    it.setFloat4(BASE_COLOR_FACTOR, currentData.color)
                }.also { currentData.material = it }


        nodeComponent.node.renderable?.setMaterial(meshEntity.meshIndex, materialToApply)
    }

    /**
     * The first three components of the TextureData are destructured as the URI, the S wrap flag
     * and the T wrap flag. A URI with no path throws NullPointerException at path!!.
     */
    private fun createTexture(textureData: TextureData): CompletableFuture<Texture> = with(textureData) {
        val (textureUri, shouldRepeatS, shouldRepeatT) = this

        val path = textureUri.path!!
        val sampler = buildSampler(shouldRepeatS, shouldRepeatT)
        // The registry id comes from the file id, the path and the two wrap flags, so equal inputs
        // give the same id.
        val internalHash = calculateTextureHash(path, shouldRepeatS, shouldRepeatT)

        Texture.builder()
            .setSource(getContextOrCrash(), textureUri)
            .setUsage(Texture.Usage.COLOR)
            .setSampler(sampler)
            .setRegistryId(internalHash)
            .build()
    }

    private fun getContextOrCrash() = contextRef?.get()
        ?: throw IllegalStateException("Missing context")

    /**
     * REPEAT tiles the texture beyond the 0–1 coordinate range, while CLAMP_TO_EDGE stretches the
     * edge texels.
     */
    private fun buildSampler(inRepeatS: Boolean, inRepeatT: Boolean): Texture.Sampler =
        Texture.Sampler.builder()
            .setWrapModeS(if (inRepeatS) Texture.Sampler.WrapMode.REPEAT else Texture.Sampler.WrapMode.CLAMP_TO_EDGE)
            .setWrapModeT(if (inRepeatT) Texture.Sampler.WrapMode.REPEAT else Texture.Sampler.WrapMode.CLAMP_TO_EDGE)
            .build()

    /**
     * Single.fromFuture waits on an io thread for the build to finish, and the result is delivered
     * on the main thread.
     */
    private fun createDummyRenderable(path: String, context: Context): Single<ModelRenderable> {
        return Single.fromFuture(ModelRenderable.builder()
            .setSource(context) { context.assets.open(path) }
            .build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun prepareTemplateMaterials(): Completable {
        Log.i("SFS","prepareTemplateMaterials called on ${Thread.currentThread()}")
        // Loads a dummy model from the assets and hands its material to the given action
        val ripMaterial: (String, (Material) -> Unit) -> Completable = { dummyPath, materialAction ->
            val context = getContextOrCrash()
            createDummyRenderable(dummyPath, context)
                .doOnSuccess { materialAction(it.material) }
                .ignoreElement()
        }

        // merge subscribes to all four loads at once. It completes when all of them have succeeded
        // and fails as soon as any one fails.
        return Completable.merge(listOf(
            ripMaterial(TRANSPARENT_COLOR_MATERIAL_DUMMY_PATH) { transparentColoredMaterialTemplate = it },
            ripMaterial(SOLID_COLOR_MATERIAL_DUMMY_PATH) { solidColoredMaterialTemplate = it },
            ripMaterial(TEXTURED_MATERIAL_DUMMY_PATH) { texturedMaterialTemplate = it },
            ripMaterial(MASKED_TEXTURED_MATERIAL_DUMMY_PATH) { maskedTexturedMaterialTemplate = it }
        ))
    }

    /**
     * Uses the usual 31-multiplier hash, where true maps to 0 and false to 1, and Int overflow
     * wraps. For example, fileId 0, a path hash h and both flags true give ((527·31 + h)·31)·31,
     * which equals 15699857 + 961h.
     */
    private fun calculateTextureHash(
        path: String,
        shouldRepeatS: Boolean,
        shouldRepeatT: Boolean
    ): Int {
        var result = 17
        result = 31 * result + fileId
        result = 31 * result + path.hashCode()
        result = 31 * result + if (shouldRepeatS) 0 else 1
        result = 31 * result + if (shouldRepeatT) 0 else 1
        return result
    }
}
