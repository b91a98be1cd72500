/*
 * Defines a measurement context menu's callbacks: the presenter takes submit and PDF-export clicks
 * and later starts that work for a chosen folder resource, while the view shows the outcome
 * toasts.
 */
package net.bririvex.nomad.measure

import java.io.File

interface ExportMeasurementContextMenuContract {

    interface View {

        fun showJobSubmittedToast()
        fun showFileSavedToast( fileName: String )
        fun showFileSaveFailed()
        fun showJobErrorToast()
    }

    interface Presenter {
        fun onSubmitJobClicked( file: File )
        fun onExportToPdfClicked( file: File )
        fun startPdfExportForFile( selectedFolderResourceUri: String )
        fun startMeasureJobForFile( selectedFolderResourceUri: String )
    }

}
