package net.bririvex.ar.ecs.systems.decoration

/**
 * File names of the .sfb assets, one per material kind.
 */
private const val SOLID_COLOR_MATERIAL_DUMMY_PATH = "materialDummySolidColor.sfb"
private const val TEXTURED_MATERIAL_DUMMY_PATH = "materialDummyTexture.sfb"
private const val TRANSPARENT_COLOR_MATERIAL_DUMMY_PATH = "materialDummyTransparentColor.sfb"
private const val MASKED_TEXTURED_MATERIAL_DUMMY_PATH = "materialDummyBlendedTexture.sfb"

/**
 * Base colour parameter name, as in glTF's baseColorFactor.
 */
private const val BASE_COLOR_FACTOR = "baseColorFactor"
