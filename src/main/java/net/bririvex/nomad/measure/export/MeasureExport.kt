/*
 * Writes exported measurement output into a target folder, either a bitmap saved as a PNG with a
 * local thumbnail or a measurement loaded from its path and rendered to PDF. Both paths create the
 * file first, then queue it with FileManager for upload along with its parent folder.
 */
package net.bririvex.nomad.measure.export

import android.graphics.Bitmap
import com.qoppa.android.pdf.PDFException
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import net.bririvex.measuring.getMeasurement
import net.bririvex.measuring.components.Measurement
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.measure.export.pdf.NotRecognizedFontOfLabelException
import net.bririvex.nomad.measure.export.pdf.PdfExport
import net.bririvex.nomad.measure.export.pdf.WrongCoordinatesException
import net.bririvex.nomad.thumbnails.ThumbnailUtils

@Throws(FileNotFoundException::class)
fun importBitmapInFile(fileName: String, bitmap: Bitmap, outputLocation: String) {
    val imgFile = createEmptyFile(outputLocation, fileName)

    FileOutputStream(imgFile).use {
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    ThumbnailUtils.createLocalThumbnailForImageFile(imgFile)
    FileManager.getInstance()
        .addToLocalFilesPendingUpload(imgFile, imgFile.parent)
}

@Throws(PDFException::class, IOException::class, NotRecognizedFontOfLabelException::class, WrongCoordinatesException::class)
fun drawInPdf(fileName: String, measurementPath: String, outputLocation: String) {
    val pdfFile: File = createEmptyFile(outputLocation, fileName)
    val measurement: Measurement = getMeasurement(measurementPath)
    val pdfExport = PdfExport()

    pdfExport.createPdfFromMeasurement(pdfFile, measurement)

    FileManager.getInstance().addPdfToLocalFilesPendingUpload(pdfFile, pdfFile.parent)
}

/**
 * An existing file is kept and returned as is, and FileOutputStream then truncates it before
 * writing.
 */
private fun createEmptyFile(outputLocation: String, fileName: String): File {
    val imgFile = File(outputLocation, fileName)
    if (!imgFile.exists()) {
        imgFile.createNewFile()
    }
    return imgFile
}
