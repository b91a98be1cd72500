/*
 * Runs the coordinator's positioning, mirror check and decoration rules, and the screenshot
 * writer, under Robolectric, with a new coordinator and temporary folder for each test. Each test
 * first registers transforms, nodes or colours under an object id and instance index. It then
 * calls into the positioning or decoration system, or the screenshot writer, and reads the result
 * back from the node, the coordinator or the written file. Colours are registered and the
 * decoration system is initialized before applyDefaultColours runs.
 */
package net.bririvex.ar

import android.content.Context
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.Vertex
import java.io.File
import net.bririvex.ar.ecs.SystemsCoordinator
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.screencapture.ArScreenshot
import net.bririvex.ar.screencapture.FileDetails
import net.bririvex.utils.TrampolineSchedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the AR viewer rests on: placing instances from the model's transforms, applying
 * decorations to the submeshes a renderable has, and writing screenshot files.
 */
@RunWith(RobolectricTestRunner::class)
class ArRulesTest {

    @get:Rule
    val schedulers = TrampolineSchedulers()

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context by lazy { RuntimeEnvironment.getApplication() }
    /**
     * JUnit makes a new test-class instance for each test method, so every test gets its own
     * coordinator and ids registered in one test never reach another.
     */
    private val coordinator = SystemsCoordinator(3)

    /** Column-major transform: scale s, then rotate 90 degrees about the model's Z, then translate t. */
    private fun transform(s: Float, t: Vector3) = floatArrayOf(
        0f, s, 0f, 0f,
        -s, 0f, 0f, 0f,
        0f, 0f, s, 0f,
        t.x, t.y, t.z, 1f
    )

    /**
     * Compares by the length of the difference, with a tolerance of 1e-4, because quaternion and
     * matrix maths leave rounding in float results; the failure message shows both vectors.
     */
    private fun assertNear(expected: Vector3, actual: Vector3) =
        assertTrue("$expected != $actual", Vector3.subtract(expected, actual).length() < 1e-4f)

    @Test
    fun instancesArePlacedWithTheModelsZUpTurnedToTheScenesYUp() {
        // One transform for instance 0 of "chair": scale 2, a quarter turn about the model's Z,
        // and translation (1, 2, 3).
        coordinator.registerPositions("chair", listOf(transform(2f, Vector3(1f, 2f, 3f))))
        val node = ModelNode()
        coordinator.registerNode("chair", 0, node)

        // Positioning reads the registered transform for the entity's object and index, and writes
        // position, scale and rotation to the node registered under the same pair.
        coordinator.positioningSystem.positionInstance(InstanceEntity("chair", 0))

        // Model (x, y, z) is scene (x, z, -y).
        assertNear(Vector3(1f, 3f, -2f), node.localPosition)
        // The uniform model scale 2 becomes a scene scale of 2 on every axis.
        assertNear(Vector3(2f, 2f, 2f), node.localScale)
        // The model's X axis, turned 90 degrees about its Z, points along its Y: the scene's -Z.
        assertNear(Vector3(0f, 0f, -1f), Quaternion.rotateVector(node.localRotation, Vector3.right()))
        assertNear(Vector3(0f, 1f, 0f), Quaternion.rotateVector(node.localRotation, Vector3.back()))
    }

    @Test
    fun anObjectWithoutTransformsGetsOneInstanceAtTheOrigin() {
        // An empty transform list still yields instance 0, and positioning it gives the identity:
        // zero position and unit scale.
        coordinator.registerPositions("table", emptyList())
        val node = ModelNode()
        coordinator.registerNode("table", 0, node)

        coordinator.positioningSystem.positionInstance(InstanceEntity("table", 0))

        assertEquals(listOf(InstanceEntity("table", 0)), coordinator.getInstanceEntitiesForObject("table"))
        assertNear(Vector3.zero(), node.localPosition)
        assertNear(Vector3.one(), node.localScale)
    }

    @Test
    fun mirroredInstancesAreFoundAndABrokenTransformIsReported() {
        // Overwriting the first column with (0, -1, 0) makes the upper 3x3, written in rows, [[0,
        // -1, 0], [-1, 0, 0], [0, 0, 1]], whose determinant is -1, a reflection; the unchanged
        // transform's determinant is +1.
        val mirrored = transform(1f, Vector3.zero()).also { it[0] = 0f; it[1] = -1f }
        // Zeroing element 15, the homogeneous w of the last column, gives a transform that
        // positioning rejects with a RuntimeException whose message starts with "Decomposition
        // failed".
        val broken = transform(1f, Vector3.zero()).also { it[15] = 0f }
        coordinator.registerPositions("door", listOf(transform(1f, Vector3.zero()), mirrored))
        coordinator.registerPositions("wall", listOf(broken))
        // Only the wall needs a node, because only the wall is positioned.
        coordinator.registerNode("wall", 0, ModelNode())

        assertFalse(coordinator.isInstanceFlipped(InstanceEntity("door", 0)))
        assertTrue(coordinator.isInstanceFlipped(InstanceEntity("door", 1)))
        // The object-level check is true as soon as one instance is flipped; the wall's only
        // transform keeps the unreflected rotation, so it reports false even though that transform
        // cannot be decomposed.
        assertTrue(coordinator.isMirrorSymmetryPresentForObject("door"))
        assertFalse(coordinator.isMirrorSymmetryPresentForObject("wall"))
        val error = assertThrows(RuntimeException::class.java) {
            coordinator.positioningSystem.positionInstance(InstanceEntity("wall", 0))
        }
        assertTrue(error.message!!.startsWith("Decomposition failed"))
    }

    @Test
    fun defaultColoursGoOnlyToTheSubmeshesTheRenderableHas() {
        // get() waits for the material future, and every submesh below shares this material.
        val material = MaterialFactory.makeOpaqueWithColor(context, Color()).get()
        val vertices = listOf(Vector3(0f, 0f, 0f), Vector3(1f, 0f, 0f), Vector3(0f, 1f, 0f))
            .map { Vertex.builder().setPosition(it).build() }
        // A lambda, so each call builds a new submesh over the same triangle 0, 1, 2.
        val submesh = { RenderableDefinition.Submesh.builder().setTriangleIndices(listOf(0, 1, 2)).setMaterial(material).build() }
        // The renderable has exactly two submeshes, so only material indices 0 and 1 exist.
        val twoParts = ModelRenderable.builder()
            .setSource(RenderableDefinition.builder().setVertices(vertices).setSubmeshes(listOf(submesh(), submesh())).build())
            .build().get()
        val node = ModelNode().apply { renderable = twoParts }
        coordinator.registerNode("shelf", 0, node)
        // Decorations for three parts, as when the model file has one more part than was built.
        coordinator.registerColor("shelf", 0, Color(1f, 0f, 0f, 1f))
        coordinator.registerColor("shelf", 1, Color(0f, 1f, 0f, 0.5f))
        coordinator.registerColor("shelf", 2, Color(0f, 0f, 1f, 1f))
        // initialize returns a Completable, and blockingAwait waits for it before any colour is
        // applied.
        coordinator.decorationSystem.initialize(context).blockingAwait()

        // Index 2 has a colour but no submesh; the call must not fail on it, and the asserts read
        // back only the two materials that exist.
        coordinator.decorationSystem.applyDefaultColours()

        // Each material's "color" parameter holds the registered colour with its alpha, which is
        // 0.5 for submesh 1.
        assertEquals(Color(1f, 0f, 0f, 1f), twoParts.getMaterial(0).getParameter("color"))
        assertEquals(Color(0f, 1f, 0f, 0.5f), twoParts.getMaterial(1).getParameter("color"))
    }

    @Test
    fun aScreenshotIsWrittenIntoAFolderThatIsMadeForIt() {
        // The Screenshots folder is not created here; the file's parent is only a path.
        val folderPath = File(folder.root, "Screenshots").path
        val file = File(folderPath, "chair_20260101-120000.jpg")
        val bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.BLUE)

        // saveToDevice creates the missing folder, writes the bitmap into the file and returns
        // that file.
        val saved = ArScreenshot(bitmap, FileDetails(file, folderPath)).saveToDevice()

        assertEquals(file, saved)
        // The written file is decoded again, and the test expects its width and a sampled pixel to
        // match the 40 by 30 blue bitmap.
        val read = android.graphics.BitmapFactory.decodeFile(saved.path)
        assertEquals(40, read.width)
        assertEquals(android.graphics.Color.BLUE, read.getPixel(5, 5))
    }
}
