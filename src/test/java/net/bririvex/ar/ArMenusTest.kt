/*
 * Drives the AR menu fragments and ECS systems together under Robolectric. Each test builds cube
 * ModelNodes and registers them with a fresh SystemsCoordinator as instances of an object id,
 * registers layers, colours or lights for those ids, and starts the decoration system where
 * colours matter. Tab fragments are hosted in a bare activity and laid out at a fixed size so
 * their rows exist, then tapped through the views they show. The assertions read material
 * parameters, node enabled state and light intensity back from the scene objects.
 */
package net.bririvex.ar

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import com.squareup.picasso.Picasso
import net.bririvex.ar.ecs.SystemsCoordinator
import net.bririvex.ar.ecs.components.decoration.ColorData
import net.bririvex.ar.ecs.systems.decoration.PredefinedMaterial
import net.bririvex.ar.lights.parsedlights.LightsTabFragment
import net.bririvex.ar.lights.parsedlights.OnSwitchLightListener
import net.bririvex.ar.menu.customization.ColorsTabFragment
import net.bririvex.ar.menu.customization.MaterialEditor
import net.bririvex.ar.menu.customization.TexturesTabFragment
import net.bririvex.ar.menu.visibilities.LayersTabFragment
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.vgx.data.VGXLight
import net.bririvex.utils.TrampolineSchedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The AR viewer's menus acting on the ECS registries of a loaded model: layers, colours,
 * textures and lights.
 */
@RunWith(RobolectricTestRunner::class)
class ArMenusTest {

    @get:Rule
    val schedulers = TrampolineSchedulers()

    private val context: Context by lazy { RuntimeEnvironment.getApplication() }
    /**
     * JUnit makes a new instance per test, so each test gets its own coordinator and registries.
     */
    private val coordinator = SystemsCoordinator(7)

    private fun modelNode(objectId: String): ModelNode {
        // get() waits for the material, and every node gets its own opaque material and cube.
        val material = MaterialFactory.makeOpaqueWithColor(context, Color()).get()
        return ModelNode().apply {
            name = objectId
            renderable = ShapeFactory.makeCube(Vector3(1f, 1f, 1f), Vector3.zero(), material)
            // Registered as instance 0 of objectId, so the systems can find the node by that id.
            coordinator.registerNode(objectId, 0, this)
        }
    }

    private fun show(fragment: Fragment): RecyclerView {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, and the idle then runs whatever it posted.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment's root view must itself be the RecyclerView.
        val list = fragment.requireView() as RecyclerView
        // An explicit 480 by 800 measure and layout makes the RecyclerView create and attach its
        // rows; before that, childCount is 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list
    }

    /**
     * Finds the first attached row that is a TextView with this text, or a group with such a
     * TextView as a direct child; deeper views are not searched, and no match throws.
     */
    private fun RecyclerView.rowWithText(text: String): View =
        (0 until childCount).map { getChildAt(it) }.first { row ->
            (row as? TextView)?.text == text || (row as? ViewGroup)?.let { findText(it, text) } == true
        }

    private fun findText(group: ViewGroup, text: String): Boolean =
        (0 until group.childCount).any { (group.getChildAt(it) as? TextView)?.text == text }

    /**
     * Blocks until the decoration system is initialized, then applies the default colours and
     * activates it, before any test touches materials.
     */
    private fun startDecoration() {
        coordinator.decorationSystem.initialize(context).blockingAwait()
        coordinator.decorationSystem.applyDefaultColours()
        coordinator.decorationSystem.activate()
    }

    @Test
    fun layersTabGreysThenHidesThenShowsTheObjectsOfALayer() {
        val chair = modelNode("chair")
        val wall = modelNode("wall")
        coordinator.registerLayer("chair", "Furniture")
        coordinator.registerLayer("wall", "Walls")
        coordinator.registerColor("chair", 0, Color(0.2f, 0.4f, 0.6f, 1f))
        coordinator.registerColor("wall", 0, Color(0.9f, 0.9f, 0.9f, 1f))
        startDecoration()
        val fragment = LayersTabFragment().apply { setLayersSystem(coordinator.layersSystem) }
        val list = show(fragment)
        // One row per registered layer.
        assertEquals(2, list.childCount)

        // Each tap on the same layer row moves it one state along: greyed, then hidden, then shown
        // again.
        list.rowWithText("Furniture").performClick()
        // Greyed: the chair is still shown, in the translucent grey.
        assertTrue(chair.isEnabled)
        // Greyed means translucent white, alpha 0.8, on a node that is still enabled.
        assertEquals(Color(1f, 1f, 1f, 0.8f), chair.renderable!!.material.getParameter("color"))

        list.rowWithText("Furniture").performClick()
        assertFalse(chair.isEnabled)
        // Hiding a layer touches only the nodes of that layer.
        assertTrue(wall.isEnabled)

        list.rowWithText("Furniture").performClick()
        assertTrue(chair.isEnabled)
        // Showing the layer again restores the registered colour, not the grey.
        assertEquals(Color(0.2f, 0.4f, 0.6f, 1f), chair.renderable!!.material.getParameter("color"))
        assertEquals(Color(0.9f, 0.9f, 0.9f, 1f), wall.renderable!!.material.getParameter("color"))
    }

    @Test
    fun colorsTabRepaintsEveryInstanceOfTheSelectedObject() {
        val first = modelNode("chair")
        // A second instance of chair with a copied renderable, registered as instance 1.
        val second = ModelNode().apply {
            renderable = first.renderable!!.makeCopy()
            coordinator.registerNode("chair", 1, this)
        }
        val other = modelNode("table")
        coordinator.registerColor("chair", 0, Color(0.5f, 0.5f, 0.5f, 1f))
        coordinator.registerColor("table", 0, Color(0.1f, 0.1f, 0.1f, 1f))
        startDecoration()
        val editor = MaterialEditor(coordinator).apply { objectId = "chair" }
        val list = show(ColorsTabFragment().apply { materialEditor = editor })

        // A tap on one colour row has to reach every instance registered under the editor's object
        // id.
        list.rowWithText("Red").performClick()

        val red = Color(android.graphics.Color.RED)
        assertEquals(red, first.renderable!!.material.getParameter("color"))
        assertEquals(red, second.renderable!!.material.getParameter("color"))
        // table has a different id, so it keeps its colour.
        assertEquals(Color(0.1f, 0.1f, 0.1f, 1f), other.renderable!!.material.getParameter("color"))
    }

    @Test
    fun aPredefinedMaterialStaysOnAColouredObjectAndKeepsItsColour() {
        val chair = modelNode("chair")
        coordinator.registerColor("chair", 0, Color(0.2f, 0.4f, 0.6f, 1f))
        startDecoration()

        coordinator.decorationSystem.changeMaterialForAllInstances("chair", PredefinedMaterial.SHINY_METAL)

        val material = chair.renderable!!.material
        // The metallic parameter reads 1 while the base colour stays the registered one.
        assertEquals(1f, material.getParameter("metallic"))
        assertEquals(Color(0.2f, 0.4f, 0.6f, 1f), material.getParameter("baseColorFactor"))
    }

    @Test
    fun texturesTabListsTheTextureAssetsAndPutsTheTappedOneOnTheObject() {
        // Picasso's singleton can be set only once per process; later tests hit
        // IllegalStateException and reuse the first instance.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(context).build())
        } catch (alreadySet: IllegalStateException) {
        }
        val chair = modelNode("chair")
        coordinator.registerColor("chair", 0, Color(0.5f, 0.5f, 0.5f, 1f))
        startDecoration()
        val editor = MaterialEditor(coordinator).apply { objectId = "chair" }
        val list = show(TexturesTabFragment().apply { materialEditor = editor })
        // One row per file in the textures asset folder.
        assertEquals(context.assets.list("textures")!!.size, list.adapter!!.itemCount)

        // The test takes wood.png's index in the asset listing as its adapter position; that row
        // has to be laid out within the 800-pixel height for the lookup to find it.
        val woodIndex = context.assets.list("textures")!!.indexOf("wood.png")
        (list.findViewHolderForAdapterPosition(woodIndex)!!.itemView as ImageView).performClick()

        // The texture must come from that asset, and once it is applied the base colour factor is
        // back to a default Color.
        val texture = chair.renderable!!.material.getParameter("texture") as Texture
        assertEquals("/android_asset/textures/wood.png", texture.source.path)
        assertEquals(32, texture.width)
        assertEquals(Color(), chair.renderable!!.material.getParameter("baseColorFactor"))
    }

    @Test
    fun switchingAParsedLightOffDimsItsNode() {
        // One active point light for lamp, which is addressed later by the name POINT 0.
        coordinator.registerLights("lamp", listOf(
            VGXLight(lightType = VGXLight.POINT, isActive = true, color = floatArrayOf(1f, 0.9f, 0.8f, 1f),
                position = doubleArrayOf(0.0, 0.0, 2.0, 1.0))
        ))
        val placed = Node()
        // createLights adds exactly one ModelNode child to placed for the light.
        coordinator.illuminationSystem.createLights(context, placed)
        val lampNode = placed.children.single() as ModelNode
        assertEquals(VGXLight.HIGH_INTENSITY, lampNode.light!!.intensity)

        // Switching the light off lowers its intensity rather than removing it, and its data entry
        // records it as off.
        coordinator.illuminationSystem.switchLight(false, "POINT 0")

        assertEquals(VGXLight.LOW_INTENSITY, lampNode.light!!.intensity)
        assertFalse(coordinator.illuminationSystem.lightsData.single().on)
    }

    @Test
    fun lightsTabTogglesTheTappedLight() {
        val switched = mutableListOf<Pair<Boolean, String>>()
        val fragment = LightsTabFragment()
        // The fragment is shown before the lights are added, so the list is measured and laid out
        // again below to create the new row.
        val list = show(fragment)
        fragment.addLightsToLightsFragment(
            mutableListOf(net.bririvex.ar.ecs.systems.IlluminationSystem.LightData("POINT 0", true)),
            object : OnSwitchLightListener {
                override fun onSwitchLight(on: Boolean, lightName: String) {
                    switched.add(on to lightName)
                }
            })
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)

        // The light starts on, so the first tap reports off and the second reports on.
        list.rowWithText("POINT 0").performClick()
        list.rowWithText("POINT 0").performClick()

        assertEquals(listOf(false to "POINT 0", true to "POINT 0"), switched)
    }
}
