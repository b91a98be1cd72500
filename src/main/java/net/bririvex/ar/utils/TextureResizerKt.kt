/*
 * Shared constants: PNG textures over one MiB are downsampled toward 4096 pixels.
 */
@file:JvmName("TextureResizerKt")

package net.bririvex.ar.utils

const val FILE_SIZE_THRESHOLD = 1024 * 1024
const val TEXTURE_EXT = ".png"
const val MAX_DIMENSION = 4096
