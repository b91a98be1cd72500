/*
 * Presents download progress in a dialog fragment found by tag in the given FragmentManager. The
 * first enqueue shows the dialog seeded with the enqueued progresses, while later events add,
 * refresh, re-key or move rows through the dialog's RecyclerView adapter. Every update first looks
 * the dialog up again, and the lookup fails when the shared downloader is inactive or no matching
 * fragment exists. When all downloads complete, the dialog is dismissed.
 */
package net.bririvex.nomad.data.download;

import android.app.Dialog;
import android.app.DownloadManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.bririvex.nomad.R;
import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.filelist.FileListFragment;
import net.bririvex.utils.NomadLogger;
import net.bririvex.vwdialogmanager.AlertDialogFragment;
import net.bririvex.vwdialogmanager.VWDialogBuilder;
import net.bririvex.widget.dialog.DialogInterfaces;
import net.bririvex.widget.dialog.download.DownloadsRecyclerViewAdapter;

import bririvex.net.filedownloader.DownloadEventsListener;
import bririvex.net.filedownloader.DownloadProgress;
import bririvex.net.filedownloader.DownloaderFactory;
import bririvex.net.filedownloader.IFileDownloader;

public class DownloadDialogHelper implements DownloadEventsListener {

    /**
     * One update applied to the downloads list adapter once the dialog has been found to be
     * showing.
     */
    private interface DownloadDialogAction {
        void perform(DownloadsRecyclerViewAdapter downloadsAdapter);
    }

    private static final String LOGTAG = "DownloadDialogHelper";
    private final FragmentManager fFragmentManager;

    public DownloadDialogHelper(FragmentManager fragmentManager) {
        fFragmentManager = fragmentManager;
    }

    @Override
    public void onDownloadEnqueued(ArrayList<DownloadProgress> enqueuedProgresses) {
        // When no dialog is found, the enqueued items become its initial rows; otherwise each is
        // appended to the bottom of the existing list.
        if (getDownloadsDialog() == null) {
            showDownloadsDialog(enqueuedProgresses);
        } else {
            for (DownloadProgress downloadProgress : enqueuedProgresses) {
                addDownloadItem(downloadProgress);
            }
        }
    }

    @Override
    public void onDownloadStarted(long newID, long oldID) {
        NomadLogger.INSTANCE.logDebug(LOGTAG, "onDownloadStarted: newID " + newID + ", temp ID " + oldID);
        // Re-keys the row from the temporary ID to the downloader's real ID so later progress for
        // newID finds it.
        swapPendingID(oldID, newID);
    }

    @Override
    public void onDownloadCompleted(long downloadId, String absoluteURI) {
        NomadLogger.INSTANCE.logDebug(LOGTAG, "onDownloadCompleted: id " + downloadId);

        // A finished download is moved to the bottom of the list.
        if (getDownloadsDialog() != null)
            moveToBottom(downloadId);
    }

    @Override
    public void onAllDownloadsCompleted() {
        NomadLogger.INSTANCE.logDebug(LOGTAG, "onAllDownloadsCompleted");
        final AlertDialogFragment downloadDialog = getDownloadsDialog();
        if (downloadDialog != null) downloadDialog.dismiss();
    }

    @Override
    public void onProgressReceived(DownloadProgress progress) {
        NomadLogger.INSTANCE.logWarning("onProgressReceived", "PROGRESS " + progress.fId);
        publishProgress(progress);
    }

    private void publishProgress(DownloadProgress downloadProgress) {
        performDownloadDialogAction(downloadsAdapter ->  downloadsAdapter.refreshItem(downloadProgress));
    }

    private void addDownloadItem(DownloadProgress downloadProgress) {
        performDownloadDialogAction(downloadsAdapter -> downloadsAdapter.addItemToBottom(downloadProgress));
    }

    private void swapPendingID(long oldID, long newID) {
        performDownloadDialogAction(downloadsAdapter -> downloadsAdapter.swapID(oldID, newID));
    }

    private void moveToBottom(long finishedID) {
        performDownloadDialogAction(downloadsAdapter -> downloadsAdapter.moveToBottom(finishedID));
    }

    private void performDownloadDialogAction(DownloadDialogAction action) {
        // Does nothing unless the fragment exists, its dialog is a showing AlertDialog, and it
        // contains the downloads list, so updates made before the dialog is laid out or after it
        // closes are dropped.
        final AlertDialogFragment downloadsDialogFragment = getDownloadsDialog();
        if (downloadsDialogFragment == null) return;
        Dialog downloadsDialog = downloadsDialogFragment.getDialog();
        if (downloadsDialog != null && downloadsDialog.isShowing() && downloadsDialog instanceof AlertDialog) {
            RecyclerView recyclerView = downloadsDialog.findViewById(R.id.downloads_list);
            if (recyclerView != null) {
                DownloadsRecyclerViewAdapter downloadsAdapter = (DownloadsRecyclerViewAdapter) recyclerView.getAdapter();
                action.perform(downloadsAdapter);
            }
        }
    }

    private void showDownloadsDialog(ArrayList<DownloadProgress> placeholders) {
        Bundle extras = new Bundle();
        // The enqueued progresses go in as parcelable arguments under "DOWNLOAD_ITEMS" for the
        // dialog to build its first rows from.
        extras.putParcelableArrayList("DOWNLOAD_ITEMS", placeholders);
        // The tag set here is the same one getDownloadsDialog searches for, which is how later
        // events find this dialog.
        new VWDialogBuilder()
                .setParentIsFragment(true)
                .setFragmentManager(fFragmentManager)
                .setDialogTag(FileListFragment.DIALOG.DOWNLOAD_PROGRESS.name())
                .setDialogTitle(BririvexApp.getAppContext().getString(R.string.downloads_dialog_title))
                .setNeutralButtonTextId(R.string.downloads_dialog_cancel)
                .setListenersInterface(DialogInterfaces.IDownloadsDialog.class)
                .setArgs(extras)
                .show();
    }

    private AlertDialogFragment getDownloadsDialog() {
        // An inactive downloader counts as having no dialog, even if the fragment is still
        // attached.
        final IFileDownloader downloader = DownloaderFactory.getFileDownloader(
                (DownloadManager) BririvexApp.getAppContext().getSystemService("download"));
        if (!downloader.isActive()) {
            NomadLogger.INSTANCE.logError(LOGTAG, "getDownloadsDialog - FileDownloader is not active");
            return null;
        }

        Fragment fragment = fFragmentManager.findFragmentByTag(FileListFragment.DIALOG.DOWNLOAD_PROGRESS.name());
        if (fragment == null || !(fragment instanceof AlertDialogFragment)) {
            NomadLogger.INSTANCE.logError(LOGTAG, "getDownloadsDialog - current fragment is null or not AlertDialogFragment, activity: " + this);
            return null;
        }

        return (AlertDialogFragment) fragment;
    }

    /**
     * True whenever getDownloadsDialog fails, whether the downloader is inactive or the fragment
     * is missing or of another type; DownloadCoordinator uses this to decide when to cancel
     * downloads.
     */
    boolean isDownloadDialogNull() {
        return getDownloadsDialog() == null;
    }
}
