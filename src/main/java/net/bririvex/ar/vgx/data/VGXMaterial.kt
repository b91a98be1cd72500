package net.bririvex.ar.vgx.data

import android.net.Uri

/**
 * By default there is no texture location and no repeat on either axis.
 */
data class VGXMaterial(
    val fTextureLoc: Uri = Uri.EMPTY,
    val fRepeatS: Boolean = false,
    val fRepeatT: Boolean = false
)
