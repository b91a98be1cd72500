/*
 * Loads a PDF page's companion data, snap points and measurement metadata, from files related to
 * the page's document. Reading runs on the io scheduler and results arrive on the Android main
 * thread. Each load method disposes its previous subscription first, so only the latest request of
 * each kind can reach its callback, and clean disposes both. Errors are printed and are not passed
 * to the caller.
 */
package net.bririvex.nomad.pdfviewer

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.SnapPoints
import net.bririvex.utils.NomadLogger
import net.bririvex.vwcommon.models.VWFileMetadata
import net.bririvex.vwcommon.parser.MeasureDataXmlParser

class PdfRelatedFilesLoader {
    var pageDataLoadDisposable: Disposable? = null
    var snapPointsLoadDisposable: Disposable? = null

    fun loadSnapPoints(page: PdfPage, onSnapPointsLoaded: (SnapPoints) -> Unit) {
        snapPointsLoadDisposable?.dispose()
        // When the loader returns null the Maybe completes empty, so the callback is not invoked
        // if there is no snap data.
        snapPointsLoadDisposable = Maybe.fromCallable<SnapPoints> {
            loadSnapPointsFromPage(page)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            onSnapPointsLoaded(it)
        }, {
            it.printStackTrace()
        })
    }

    fun loadPageData(page: PdfPage, onDataLoaded: (VWFileMetadata) -> Unit) {
        pageDataLoadDisposable?.dispose()
        pageDataLoadDisposable = Maybe.fromCallable<VWFileMetadata> {
            // Resolves to the one-argument private overload below, not to this method.
            loadPageData(page)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            onDataLoaded(it)
        }, {
            it.printStackTrace()
        })
    }

    fun clean() {
        snapPointsLoadDisposable?.dispose()
        pageDataLoadDisposable?.dispose()
    }

    /**
     * Returns null when no SNAP related file is recorded, when its local copy is absent, or when
     * building SnapPoints throws IOException.
     */
    private fun loadSnapPointsFromPage(page: PdfPage): SnapPoints? {
        val info = page.document.fileInfo

        val relatedSnapFile =
            info.getRelatedFile(FileInfo.FILETYPE.SNAP) ?: return null
        val snapFile = File(relatedSnapFile.localFilePath)
        if (!snapFile.exists()) {
            return null
        }

        return try {
            NomadLogger.logVerbose("tag", "loadRelatedData: " + page.pageNumber)
            SnapPoints(snapFile, page.pageNumber)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun loadPageData(page: PdfPage): VWFileMetadata? {
        val info = page.document.fileInfo

        val relatedSnapFile =
            info.getRelatedFile(FileInfo.FILETYPE.MEASUREMENT) ?: return null
        val file = File(relatedSnapFile.localFilePath)

        // The measurement file is parsed as zipped XML; an absent local copy yields null, so no
        // callback follows.
        return if (file.exists()) {
            val parser = MeasureDataXmlParser()
            parser.processXmlZipFile(file)
        } else {
            null
        }
    }
}
