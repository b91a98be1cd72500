/*
 * Loads a 3D model from a file path and places it on the first tapped upward-facing AR plane.
 * Paths ending in .sfb are built straight into one ModelRenderable, while .vgx paths go through an
 * Rx chain that unzips, resizes textures, builds a SceneFormScene and reads custom data; the scene
 * then reports its renderable containers back through onAllRenderablesBuiltFromVGX. On a tap,
 * placement picks its branch by whether modelRenderable is set: an anchor node gets a
 * transformable wrapper node, and one node, or one node per instance entity, is parented under it.
 * Context-dependent work goes through a weak Context reference, and cleanup drops the renderables,
 * the coordinator state and that reference.
 */
package net.bririvex.ar

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Sun
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import net.bririvex.ar.ecs.SystemsCoordinator
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.ecs.systems.PositioningSystem
import net.bririvex.ar.lights.Illuminator
import net.bririvex.ar.lights.SceneIlluminator
import net.bririvex.ar.lights.parsedlights.OnLightsDataLoadedListener
import net.bririvex.ar.lights.parsedlights.OnSwitchLightListener
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.nodes.VwTransformableNode
import net.bririvex.ar.utils.CustomStreamReader
import net.bririvex.ar.utils.DecompressFast
import net.bririvex.ar.utils.TextureResizer
import net.bririvex.ar.utils.withContextDo
import net.bririvex.ar.utils.withContextInvoke
import net.bririvex.ar.vgx.BuildRenderablePipelineListener
import net.bririvex.ar.vgx.CustomData
import net.bririvex.ar.vgx.OnCustomDataReadListener
import net.bririvex.ar.vgx.OnVgxFileLoadingListener
import net.bririvex.ar.vgx.SceneFormScene

/**
 * Serves as the build-pipeline listener handed to SceneFormScene and as the light-switch listener
 * handed to the lights menu. The listeners are copied out of callbacks at construction, and the
 * Context is held only weakly.
 */
class SceneOrchestrator(private val arFragment: VwArFragment,
                        private val tempDirPath: String,
                        fileId: Int,
                        callbacks: OrchestratorCallbacks,
                        context: Context) : BuildRenderablePipelineListener, OnSwitchLightListener {

    /**
     * Set only by the .sfb build; while it stays null, placement treats the model as VGX.
     */
    private var modelRenderable: ModelRenderable? = null
    /**
     * Lets only the first qualifying tap place a model; nothing in this class resets it, cleanup
     * included.
     */
    private var modelIsPlaced = false

    private val scaleChangedListener: ScaleChangedListener = callbacks.scaleChangedListener
    private val modelPlacedListener: ModelPlacedListener = callbacks.modelPlacedListener
    private val customDataReadListener: OnCustomDataReadListener = callbacks.customDataReadListener
    private val vgxLoadingListener: OnVgxFileLoadingListener = callbacks.vgxLoadingListener
    private val onNodeLongPressListener: VwTransformableNode.OnNodeLongPressListener = callbacks.onNodeLongPressListener
    private val lightsDataLoadedListener: OnLightsDataLoadedListener = callbacks.lightsDataLoadedListener
    private val onTooManyObjectsListener: OnTooManyObjectsListener = callbacks.onTooManyObjectsListener

    /**
     * Context use goes through this reference via withContextDo or withContextInvoke, except
     * createScene, which calls get() directly and fails in checkNotNull if the context is gone.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Keyed by fileId; instance creation, positioning, lighting and decoration all read their
     * entities, systems and registered nodes from it.
     */
    val systemsCoordinator: SystemsCoordinator = SystemsCoordinator(fileId)
    /**
     * Lazy so the scene's sunlight is read only on first use; a sunlight node that is not a Sun
     * throws IllegalStateException.
     */
    val illuminator: Illuminator by lazy { SceneIlluminator(arFragment.arSceneView.scene.sunlight as? Sun ?: throw IllegalStateException("Something is wrong with the Sun node!")) }

    /**
     * Filled by onAllRenderablesBuiltFromVGX and cleared in createScene and cleanup; once it is
     * non-empty, a tap can place a VGX model.
     */
    private val renderableContainers: MutableList<RenderableContainer> = mutableListOf()

    /**
     * The build is asynchronous but the tap listener is registered at once, so taps that arrive
     * before anything is built fail the readiness check below and change nothing.
     */
    fun setupScene(filePath: String) {
        Log.i("SceneOrchestrator", "setupScene, filePath: $filePath")
        buildModel(filePath)

        arFragment.setOnTapArPlaneListener{ hitResult, plane, _ ->
            Log.i("SceneOrchestrator", "setOnTapArPlaneListener - tap detected, fModelR&T.size = ${renderableContainers.size}");
            if (modelIsPlaced) {
                return@setOnTapArPlaneListener
            }

            // A tap on a vertical plane, or before any renderable exists, leaves modelIsPlaced
            // false, so a later tap can still place the model.
            if ((modelRenderable != null || renderableContainers.size > 0) && plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                Log.i("SceneOrchestrator", "before placeModel");
                placeModel(hitResult)
                modelIsPlaced = true
            }
        }

        arFragment.setScenePeekTouchListener()
        arFragment.setEventsListener(scaleChangedListener)
    }

    fun setupMenuDetails() {
        loadLights()
    }

    /**
     * Appends rather than replaces, relying on createScene having cleared the list before the
     * scene was built.
     */
    override fun onAllRenderablesBuiltFromVGX(containers: List<RenderableContainer>) {
        Log.i("SFS", "SceneformActivity, in onAllRenderablesBuiltFromVGX")
        renderableContainers.addAll(containers)
        vgxLoadingListener.onModelRenderingFinished()
    }

    override fun onSwitchLight(on: Boolean, lightName: String) {
        systemsCoordinator.illuminationSystem.switchLight(on, lightName)
    }

    /**
     * Dispatches on the extension only; any other ending builds nothing, so modelRenderable and
     * the container list stay empty and no tap ever places.
     */
    private fun buildModel(filename: String) {
        if (filename.endsWith(SFB_EXT)) buildSceneformModel(filename)
        else if (filename.endsWith(VGX_EXT)) buildBririvexModel(filename)
    }

    /**
     * Steps run in order: anchor at the hit, wrapper under the anchor, model nodes under the
     * wrapper, custom light setup, selection of the wrapper, then the placed notification.
     */
    private fun placeModel(hitResult: HitResult) {
        Log.i("SceneOrchestrator", "in placeModel")
        val isVgx = modelRenderable == null

        val intermediateNode: VwTransformableNode = createTransformableWrapperNode(createAnchorNode(hitResult, isVgx))

        if(isVgx) { placeVgxModel(intermediateNode) } else { placeSfbModel(intermediateNode) }

        (illuminator as SceneIlluminator).setupCustomLight(arFragment.arSceneView.scene, this::withContextDo)
        intermediateNode.select()
        modelPlacedListener.showModelPlaced()
    }

    /**
     * Single-renderable path: one plain Node under the wrapper, with no per-instance entities.
     */
    private fun placeSfbModel(intermediateNode: VwTransformableNode) {
        createModelNode().setParent(intermediateNode)
        intermediateNode.setupRaiseController()
    }

    /**
     * The Callable opens a new FileInputStream whenever Sceneform asks for the source; the result
     * reaches modelRenderable later through buildModelRenderable.
     */
    private fun buildSceneformModel(filePath: String) = withContextDo { context ->
        buildModelRenderable(filePath) { builder, _ -> builder.setSource(context, Callable<InputStream> {
            FileInputStream(File(filePath)) }) }
    }

    /**
     * Clearing first keeps containers from an earlier scene from being placed alongside the new
     * one.
     */
    private fun createScene(filepath: String) : SceneFormScene {
        renderableContainers.clear()
        // This local tempDirPath comes from the context's external files directory named temp and
        // hides the constructor value within this method.
        val tempDirPath = checkNotNull(contextRef.get()).getExternalFilesDir("temp")!!.absolutePath
        return SceneFormScene(filepath, this, systemsCoordinator, tempDirPath)
            .apply { loadScene() }
    }

    private fun buildBririvexModel(filePath: String) {
        vgxLoadingListener.onUnzippingStarted()
        // The unzip runs on the io scheduler and the scene-loading notification on the main
        // thread; texture resizing, scene creation and the custom data read then run on the
        // computation scheduler. Any error skips the remaining steps and ends in the toast.
        Completable.fromAction { DecompressFast(filePath, tempDirPath).unzip() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { vgxLoadingListener.onSceneLoadingStarted() }
            .observeOn(Schedulers.computation())
            .andThen(TextureResizer(tempDirPath).resizeTextures())
            .andThen(Single.fromCallable { createScene(filePath) })
            .flatMap {
                // The custom data reaches the listener on the main thread, then map drops it and
                // passes the SceneFormScene on.
                Single.fromCallable { readCustomStream(tempDirPath) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(customDataReadListener::onCustomDataRead)
                    .map { _ -> it }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({sceneFormScene ->
                vgxLoadingListener.onModelRenderingStarted()
                // Scene loading continues inside SceneFormScene, and its results come back through
                // the listener methods of this class.
                withContextDo { context -> sceneFormScene.onSceneLoaded(context) }
            }, { onErrorShowToast(it) })
    }

    /**
     * The dialog gets two actions, loading the full model or a reduced one; whichever the user
     * picks runs with the current context.
     */
    override fun onUserActionNeededTooManyObjects(sceneformScene: SceneFormScene) {
        onTooManyObjectsListener.showTooManyObjectsDialog(
            { withContextDo {
                context -> sceneformScene.loadModelInSceneform(context)
            }},
            { withContextDo {context -> sceneformScene.loadReducedModelInSceneform(context)
            }
        })
    }

    /**
     * The extension is appended to the given path, so a tempDirPath of /a/temp is read as
     * /a/temp.vwcustom.
     */
    private fun readCustomStream(filePath: String): List<CustomData> {
        val customFileName = filePath + CUSTOM_FILE_EXT
        val cStreamReader = CustomStreamReader(customFileName)
        return cStreamReader.readCustomData()
    }

    /**
     * The builder function returns the configured builder. The build completes asynchronously,
     * storing the renderable on success, or showing a toast and yielding null on failure.
     */
    private fun buildModelRenderable(filePath: String, setRenderableSource: (ModelRenderable.Builder, String) -> ModelRenderable.Builder) {
        setRenderableSource(ModelRenderable.builder(), filePath)
            .build()
            .thenAccept { renderable -> modelRenderable = renderable }
            .exceptionally {
                onErrorShowToast(it)
                null
            }
    }

    private fun placeVgxModel(intermediateNode: VwTransformableNode) {
        Log.i("SceneOrchestrator", "in placeVgxModel, modelRenderablesAndTransforms.size is ${renderableContainers.size}")
        // With no containers nothing is attached, and both decoration and the raise controller are
        // skipped.
        if (renderableContainers.size <= 0) return

        renderableContainers.forEach {
            createInstanceNodes(it, intermediateNode)
        }

        // Decoration starts only after every container's instance nodes are created and registered
        // with the coordinator.
        applyTexturesAndColors()
        intermediateNode.setupRaiseController()
    }

    private fun applyTexturesAndColors() {
        val decorationSystem = systemsCoordinator.decorationSystem
        withContextDo { context ->
            decorationSystem.initialize(context).andThen(CompletableSource {
                decorationSystem.applyDefaultTextures()
                decorationSystem.applyDefaultColours()
                decorationSystem.activate()
            }).subscribe()
        }
    }

    /**
     * A single entity gets instance id 0 and the container's renderable itself, while several
     * entities each get a copy. For example, three instances with instance 2 flipped yield three
     * copies, and the one for instance 2 is made from the mirrored renderable. No entities means
     * no node.
     */
    private fun createInstanceNodes(renderableContainer: RenderableContainer, intermediateNode: VwTransformableNode) {
        val (modelRenderable, objectId, mirroredModelRenderable) = renderableContainer

        val instanceEntities = systemsCoordinator.getInstanceEntitiesForObject(renderableContainer.objectId)

        if (instanceEntities.size == 1) {
            createModelNode(objectId, 0, modelRenderable)
                .setParent(intermediateNode)
        } else {
            instanceEntities.forEach {
                val nodeModelRenderable = obtainModelRenderableForInstance(it, mirroredModelRenderable, modelRenderable)
                createModelNode(objectId, it.instanceId, nodeModelRenderable)
                    .setParent(intermediateNode)
            }
        }
    }

    private fun obtainModelRenderableForInstance(
        instanceEntity: InstanceEntity,
        mirroredModelRenderable: ModelRenderable?,
        modelRenderable: ModelRenderable,
    ): ModelRenderable {
        // If a flipped instance comes with no mirrored renderable, checkNotNull throws
        // IllegalStateException; makeCopy gives each node its own renderable instance.
        val nodeModelRenderable = if (systemsCoordinator.isInstanceFlipped(instanceEntity)) {
            checkNotNull(mirroredModelRenderable).makeCopy()
        } else {
            modelRenderable.makeCopy()
        }
        return nodeModelRenderable
    }

    private fun createLights(intermediateNode: VwTransformableNode) {
        withContextDo { context ->
            systemsCoordinator.illuminationSystem.createLights(context, intermediateNode)
        }
        systemsCoordinator.getLightEntities().forEach {
            systemsCoordinator.positioningSystem.positionInstance(it)
        }
    }

    /**
     * The menu is offered only when at least one light exists, and this orchestrator is passed as
     * the switch listener, so menu toggles land in onSwitchLight.
     */
    private fun loadLights() {
        val lightsData = systemsCoordinator.illuminationSystem.lightsData
        if (lightsData.size > 0) {
            lightsDataLoadedListener.onLightsDataLoaded(lightsData, this)
        }
    }

    private fun createModelNode(objectId: String, instanceId: Int, modelRenderable: ModelRenderable): Node {
        val vwModelNode = ModelNode()
        vwModelNode.name = objectId

        val instanceEntity = InstanceEntity(objectId, instanceId)

        // The node is registered under objectId and instanceId before positionInstance is called
        // with an InstanceEntity holding the same pair.
        systemsCoordinator.registerNode(objectId, instanceId, vwModelNode)
        systemsCoordinator.positioningSystem.positionInstance(instanceEntity)

        // Records the local y as it stands after positionInstance has run.
        vwModelNode.minHeight = vwModelNode.localPosition.y
        // The shadow flags are set on the renderable itself, which for a single-instance object is
        // the container's own renderable, not a copy.
        modelRenderable.isShadowCaster = true
        modelRenderable.isShadowReceiver = true
        vwModelNode.renderable = modelRenderable

        return vwModelNode
    }

    /**
     * VGX anchors get the uniform scale compensation on all three axes; SFB anchors keep their
     * default scale.
     */
    private fun createAnchorNode(hitResult: HitResult, isVgx: Boolean): AnchorNode = AnchorNode(hitResult.createAnchor()).apply {
        setParent(arFragment.arSceneView?.scene)
        if (isVgx) localScale = scaleCompensationVector
    }

    /**
     * The wrapper takes the companion's scale limits, elasticity and sensitivity, hangs from the
     * anchor, and receives the fragment's two-finger drag recognizer and the long-press listener.
     */
    private fun createTransformableWrapperNode(anchorNode: AnchorNode) = withContextInvoke { context ->
        val transformationSystem = arFragment.transformationSystem
        val twoFingerDragGestureRecognizer = arFragment.twoFingerDragGestureRecognizer

        val intermediateNode: VwTransformableNode = VwTransformableNode(transformationSystem, twoFingerDragGestureRecognizer, onNodeLongPressListener, context)
        intermediateNode.apply {
            scaleController.apply {
                minScale = MIN_SCALE
                elasticity = SCALE_ELASTICITY
                maxScale = MAX_SCALE
                sensitivity = SCALE_SENSITIVITY
            }
            setParent(anchorNode)
        }
    }

    /**
     * SFB node: its world rotation comes from the positioning system's axis compensation and its
     * renderable from modelRenderable.
     */
    private fun createModelNode() = Node().apply {
        worldRotation = PositioningSystem.vwAxisRotationCompensation
        renderable = modelRenderable
    }

    private fun onErrorShowToast(throwable: Throwable) {
        withContextDo { context ->
            Toast.makeText(context, "Unable to load model, message: ${throwable.message}", Toast.LENGTH_LONG)
                .apply {
                    setGravity(Gravity.CENTER, 0, 0)
                    show()
                }
        }
    }

    private fun withContextDo(action: (Context) -> Unit) = contextRef.withContextDo(action)

    private fun <T> withContextInvoke(function: (Context) -> T): T = contextRef.withContextInvoke(function)

    /**
     * After this the weak reference is empty, so later context-dependent calls have no context;
     * modelIsPlaced keeps its value.
     */
    fun cleanup() {
        modelRenderable = null
        renderableContainers.clear()

        systemsCoordinator.clear()
        contextRef.clear()
    }

    private companion object {
        private const val SFB_EXT = ".sfb"
        private const val VGX_EXT = ".vgx"
        private const val CUSTOM_FILE_EXT = ".vwcustom"

        @Deprecated(message = "TODO: Magic Number") private val scaleCompensationVector = Vector3(SCALE_COMPENSATION, SCALE_COMPENSATION, SCALE_COMPENSATION)

        @Deprecated(message = "TODO: Magic Number") private const val MIN_SCALE = 0.01F
        @Deprecated(message = "TODO: Magic Number") private const val SCALE_ELASTICITY = 0.005F
        @Deprecated(message = "TODO: Magic Number") private const val MAX_SCALE = 300.0F
        @Deprecated(message = "TODO: Magic Number") private const val SCALE_SENSITIVITY = 0.001F
        @Deprecated(message = "TODO: Magic Number") private const val SCALE_COMPENSATION = 0.001F
    }
}
