/*
 * Decides whether an image is an equirectangular panorama, first from a type string supplied by
 * the server and otherwise from the file's XMP GPano:ProjectionType property.
 */
package net.bririvex.nomad.vr

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.xmp.XmpDirectory

import java.io.File

fun isFilePanorama(filePath: String, serverFileType: String?): Boolean {
    // Short-circuits, so the file is read only when the server type does not say panorama.
    return isServerFilePanorama(serverFileType) || isLocalFilePanorama(filePath)
}

fun isLocalFilePanorama(filePath: String): Boolean {
    // Any exception while reading or looking up the metadata, such as from an unreadable file,
    // gives false.
    return try {
        val metadata = ImageMetadataReader.readMetadata(File(filePath))
        val xmpDirectory = metadata.getFirstDirectoryOfType(XmpDirectory::class.java)
        val xmpProperty = xmpDirectory.xmpProperties.get("GPano:ProjectionType")
        "equirectangular" == xmpProperty
    } catch (e: Exception) {
        false
    }
}

private fun isServerFilePanorama(serverFileType: String?): Boolean {
    // The match ignores case, so "PANORAMA" also counts; a null type gives false.
    return serverFileType != null && serverFileType.equals("panorama", ignoreCase = true)
}
