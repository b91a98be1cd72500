/*
 * Declares the measure entry screen's contract, extending the export context menu contract. The
 * presenter lists and sorts the files of the current folder and handles deletes after the view
 * shows its confirmation dialog. It exports measurements as VWX, PDF or photo to a chosen folder
 * resource, listens for job events and exposes view state as LiveData.
 */
package net.bririvex.nomad.measure

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import net.bririvex.nomad.data.jobs.JobsManager

interface MeasureEntryContract {

    interface View : ExportMeasurementContextMenuContract.View {
        fun startFolderChooserForPdf()
        fun startFolderChooserForVwx()
        fun refreshListAnimated( fileIndex: Int = -1 )
        fun showEmptyProjectDialog()
        fun showDeleteConfirmationDialog( fileIndex: Int, file: File )
    }

    interface Presenter : JobsManager.IJobsEventsListener, ExportMeasurementContextMenuContract.Presenter {

        var view: View
        val viewState: MutableLiveData<ViewState>
        fun isCurrentFolderEmpty(): Boolean
        fun isMainFolder(): Boolean
        fun getSortedFilesInCurrentFolder(): List<File>
        fun setNewFolder( newFolder: String )
        fun onDeleteFileClicked( fileIndex: Int, file: File )
        fun deleteFile( fileIndex: Int, file: File )
        /**
         * VWX export emits a stream of Int values rather than the single result the PDF and photo
         * exports return.
         */
        fun exportMeasurementAsVwx( file: File, selectedFolderResourceUri: String ): Observable<Int>
        fun exportMeasurementAsPdf( fileName: String, measurementPath: String, selectedFolderResourceUri: String ): Single<Unit>
        fun exportMeasurementAsPhoto( fileName: String, bitmap: Bitmap, selectedFolderResourceUri: String ): Single<Unit>
        fun subscribe()
        fun unsubscribe()
    }

}
