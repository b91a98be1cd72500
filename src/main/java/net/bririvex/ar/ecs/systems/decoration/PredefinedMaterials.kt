/*
 * Holds the six preset materials. Each one stays null until
 * DecorationSystem.prepareCustomMaterials fills it from a copy of the textured template.
 */
package net.bririvex.ar.ecs.systems.decoration

import com.google.ar.sceneform.rendering.Material

data class PredefinedMaterials(

    var shinyMetalTexturedMaterial: Material? = null,

    var roughMetalTexturedMaterial: Material? = null,

    var reflectiveTexturedPlasticMaterial: Material? = null,

    var gemstoneTexturedMaterial: Material? = null,

    var sandstoneTexturedMaterial: Material? = null,

    var roughFabricMaterial: Material? = null

)
