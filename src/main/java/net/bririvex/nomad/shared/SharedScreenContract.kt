/*
 * Defines what the shared-files screen's presenter offers its view. It exposes LiveData streams
 * for the view to observe, per-item checks for allowed actions, and operations for jobs,
 * downloads, deletion, folder navigation and lifecycle. Extending the breadcrumb click listener
 * lets the same presenter also handle breadcrumb taps.
 */
package net.bririvex.nomad.shared

import android.content.Context
import android.os.Parcelable

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.ar.core.ArCoreApk

import io.reactivex.Flowable

import net.bririvex.architecture.events.Event
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.jobs.JobIncomingEvent
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.filelist.FileViewIntentData
import net.bririvex.nomad.shared.data.AssetsData
import net.bririvex.nomad.shared.ui.UISharedModel
import net.bririvex.widgets.BreadcrumbBar

interface SharedScreenContract {

    interface Presenter : BreadcrumbBar.BreadcrumbClickListener {
        val shouldScrollToPositionEvent: LiveData<Int>
        val onModelChangedEvent: LiveData<UISharedModel>
        val onDownloadedFileReadyEvent: LiveData<UISharedModel>
        /**
         * This is the only stream typed as MutableLiveData, so anyone holding the interface can
         * also post values to it.
         */
        val onCookiesRequestFailedEvent: MutableLiveData<Event<Boolean>>
        val onJobIncomingEvent: LiveData<JobIncomingEvent>
        val modelsLiveData: LiveData<AssetsData>
        val filesLocked: Boolean
        /**
         * Writable list scroll state. saveRecyclerViewState and onViewInactive also receive a
         * state value.
         */
        var recyclerViewState: Parcelable?
        fun canShare(model: UISharedModel): Boolean
        fun canDelete(model: UISharedModel): Boolean
        fun canDownload(model: UISharedModel): Boolean
        fun canProcessPdf(model: UISharedModel): Boolean
        fun canProcess3D(model: UISharedModel): Boolean
        fun mustProcess3D(model: UISharedModel): Boolean
        fun startJob(jobType: JobsManager.JobType, assetPath: String)
        fun startPhotogrammetryJob(inputFolderPath: String, outputFolder: String)
        fun getIntentDataForModel(model: UISharedModel): FileViewIntentData
        fun onFileSharingModified()


        /**
         * Returns the number of images in the given folder
         * */
        fun getImagesInFolderCount(selectedFolder: UISharedModel): Flowable<Int>

        fun downloadFileWithPath(assetPath: String,
                                 context: Context,
                                 fragmentManager: FragmentManager,
                                 shouldOpen: Boolean)

        fun deleteFileWithPath(assetPath: String)
        fun composeJsonDataFromUiModel(model: UISharedModel): String
        fun openFolder(path: String, itemPosition: Int, action: (FolderAsset) -> Unit)
        fun onListItemClicked(itemPosition: Int?)
        fun onScrolledToBottom()
        fun onViewActive()
        /**
         * isChangingConfigurations lets an implementation tell a configuration change from a real
         * exit. The list state is handed over at the same moment.
         */
        fun onViewInactive(isChangingConfigurations: Boolean, recyclerViewState: Parcelable?)
        fun onFragmentReattached()
        /**
         * The caller supplies the ARCore availability, so the result depends on the device as well
         * as on the model.
         */
        fun shouldOpenVgxChooser(model: UISharedModel, arCoreAvailability: ArCoreApk.Availability): Boolean

        fun saveRecyclerViewState(recyclerViewState: Parcelable?)
        fun saveScrollPosition(itemPosition: Int?)
        /**
         * Takes a fresh FragmentManager, because a download controller is built around one for its
         * dialogs.
         */
        fun reinitDownloadController(fragmentManager: FragmentManager)
        fun cancelDownloads()

        fun refresh()
    }
}
