/*
 * Names the six presets that DecorationSystem maps to prepared materials.
 */
package net.bririvex.ar.ecs.systems.decoration

enum class PredefinedMaterial {
    SHINY_METAL,
    ROUGH_METAL,
    REFLECTIVE_PLASTIC,
    GEMSTONE,
    SANDSTONE,
    ROUGH_FABRIC
}
