/*
 * Declares callback contracts for dialogs: each small interface lists the methods one dialog
 * needs, marked with role annotations from the dialog manager package such as @Positive,
 * @Negative, @Neutral, @DialogView and @ShowListener. Aggregate interfaces bundle several of these
 * for one host, which must then implement every inherited method. A small interface listed in
 * several aggregates, such as IDeleteDialog, is still implemented once per class, because
 * identical signatures merge. The file holds only declarations and string key constants, with no
 * state or behavior.
 */
package net.bririvex.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import net.bririvex.vwdialogmanager.DialogView;
import net.bririvex.vwdialogmanager.KeyListener;
import net.bririvex.vwdialogmanager.Negative;
import net.bririvex.vwdialogmanager.Neutral;
import net.bririvex.vwdialogmanager.Positive;
import net.bririvex.vwdialogmanager.ShowListener;

public class DialogInterfaces {
    /**
     * A class implementing this must supply every method of the six interfaces it lists, eight in
     * all.
     */
    public interface IPdfViewerActivity extends
            IOutOfMemoryDialog,
            IErrorLoadingDocumentDialog,
            IUnsavedChangesDialog,
            ISpinnerProgressDialog,
            ISaveProgressDialog,
            IFileAlreadyExistsDialog {}

    public interface ISpinnerProgressDialog {
        /**
         * Interface fields are implicitly public static final, so this key is reachable as
         * ISpinnerProgressDialog.PROGRESS from any class.
         */
        String PROGRESS = "PROGRESS";

        @DialogView View getViewToBeAddedSpinner(final Bundle args);

        /**
         * Unlike the other members, this one returns a DialogInterface.OnKeyListener instead of
         * handling an event itself.
         */
        @KeyListener DialogInterface.OnKeyListener KeyListenerSpinnerProgress();
    }

    public interface ISaveProgressDialog {
        @DialogView View getViewToBeAddedSaveProgress(final Bundle args);
    }

    public interface ILoginFailedDialog {
        @Positive void positiveLoginFailedButton(final DialogInterface dialog,
                                                 final Bundle args);
    }

    public interface IErrorLoadingDocumentDialog {
        @Positive void positiveErrorLoadingButton(final DialogInterface dialog,
                                                  final Bundle args);
    }

    public interface IUnsavedChangesDialog {
        @Positive void positiveUnsavedChangesButton(final DialogInterface dialog,
                                                    final Bundle args);
    }

    public interface IFileAlreadyExistsDialog  {
        @Positive void positiveFileAlreadyExistsButton(final DialogInterface dialog,
                                                       final Bundle args);

        @Negative void negativeFileAlreadyExistsButton(final DialogInterface dialog,
                                                       final Bundle args);
    }

    public interface I3DFileNotGeneratedDlg {
        @Positive void positive3dFileNotGeneratedButton(final DialogInterface dialog,
                                                        final Bundle args);
    }

    public interface IClearCacheFilesDialog {
        @Positive void positiveClearCacheFilesButton(final DialogInterface dialog,
                                                     final Bundle args);
    }

    public interface IConnectionProblemDialog {
        @Positive void positiveConnectionProblemButton(final DialogInterface dialog,
                                                       final Bundle args);
    }

    public interface IDeleteDialog {
        @Positive void positiveDeleteButton(final DialogInterface dialog,
                                            final Bundle args);

        @Negative void negativeDeleteButton(final DialogInterface dialog,
                                            final Bundle args);
    }

    public interface IDevEnvDialog {
        @Positive void positiveDevEnvButton(final DialogInterface dialog,
                                            final Bundle args);
    }

    public interface IDownloadsDialog {
        /**
         * Classes implementing IFilesFragmentDialogs or ISharedFragmentDialogs inherit this
         * constant and can use the bare name DOWNLOAD_ITEMS.
         */
        String DOWNLOAD_ITEMS = "DOWNLOAD_ITEMS";

        @DialogView View getViewToBeAddedDownload(final Bundle args);

        @Neutral void neutralDownloadsButton(final DialogInterface dialog,
                                             final Bundle args);
    }

    public interface IDropboxRevokedDialog {
        @Positive void positiveDropboxRevokedButton(final DialogInterface dialog,
                                                    final Bundle args);
    }

    public interface IDropboxToPreferencesDialog {
        @Positive void positiveDropboxToPreferencesButton(final DialogInterface dialog,
                                                          final Bundle args);
    }

    public interface IGenerate3dDialog {
        @Positive void positiveGenerate3dButton(final DialogInterface dialog,
                                                final Bundle args);

        @Negative void negativeGenerate3dButton(final DialogInterface dialog,
                                                final Bundle args);
    }

    public interface IGoogleDriveRevokedDialog {
        @Positive void positiveGoogleDriveRevokedButton(final DialogInterface dialog,
                                                        final Bundle args);
    }

    /**
     * Adds no methods: an implementer satisfies it with positiveDropboxToPreferencesButton, the
     * method IDropboxToPreferencesDialog already requires. IFileListDialogs lists both, and one
     * implementation covers both.
     */
    public interface IGoogleDriveToPreferencesDialog extends IDropboxToPreferencesDialog {
    }

    public interface ILogoutDialog {
        @Positive void positiveLogoutButton(final DialogInterface dialog,
                                            final Bundle args);
    }

    public interface INoNetworkAvailableDialog {
        @Positive void positiveNoNetworkDialogButton(final DialogInterface dialog,
                                                     final Bundle args);
    }

    public interface IUnmountConfirmationDialog {
        @Positive void positiveUnmountConfirmationButton(final DialogInterface dialog,
                                                         final Bundle args);
    }

    public interface IOutOfMemoryDialog {
        @Positive void positiveOutOfMemoryButton(final DialogInterface dialog,
                                                 final Bundle args);
    }

    public interface IProcessPdfDialog {
        @Positive void positiveProcessPdfButton(final DialogInterface dialog,
                                                final Bundle args);

        @Negative void negativeProcessPdfButton(final DialogInterface dialog,
                                                final Bundle args);
    }

    public interface IVssNotEnabledDialog {
        @Positive void positiveVssNotEnabledButton(final DialogInterface dialog,
                                                   final Bundle args);

        @Negative void negativeVssNotEnabledButton(final DialogInterface dialog,
                                                   final Bundle args);
    }

    /**
     * Also mixes in the platform DialogInterface.OnDismissListener, so an implementer must provide
     * onDismiss(DialogInterface) too, sixteen methods in all: 2+2+1+2+2+2+2+1+2.
     */
    public interface IFilesFragmentDialogs extends
            ISpinnerProgressDialog,
            IDownloadsDialog,
            DialogInterface.OnDismissListener,
            ICreateFolderDialog,
            IDeleteDialog,
            IProcessPdfDialog,
            IVssNotEnabledDialog,
            IConnectionProblemDialog,
            IGenerate3dDialog {}

    /**
     * Six methods in all, since the Google Drive preferences interface adds none of its own.
     */
    public interface IFileListDialogs extends
            IDeleteDialog,
            IDropboxRevokedDialog,
            IGoogleDriveRevokedDialog,
            I3DFileNotGeneratedDlg,
            IDropboxToPreferencesDialog,
            IGoogleDriveToPreferencesDialog {}

    /**
     * Overlaps with IFilesFragmentDialogs in five interfaces; a class implementing both writes
     * each shared method once. Alone it requires thirteen methods.
     */
    public interface ISharedFragmentDialogs extends
            IGenerate3dDialog,
            IProcessPdfDialog,
            IDeleteDialog,
            ICreateFolderDialog,
            IVssNotEnabledDialog,
            IDownloadsDialog,
            I3DFileNotGeneratedDlg {}

    public interface ICreateFolderDialog {
        @DialogView View createFolderDialogView(final Bundle args);

        @ShowListener void createFolderDialogShowListener(final DialogInterface dialog,
                                                          final Bundle args);
    }

    /**
     * The only interface here that combines a custom view, a button callback and a show callback.
     */
    public interface IPhotogrammetryProgressDialog {
        @DialogView View createPhotogrammetryProgressDialogView(final Bundle args);

        @Negative void negativePhotogrammetryProgressButton(final DialogInterface dialog,
                                                            final Bundle args);

        @ShowListener void createPhotogrammetryProgressShowListener(final DialogInterface dialog,
                                                                    final Bundle args);
    }

    public interface ICameraNotAvailable {
        String CAMERA_NOT_AVAILABLE = "CAMERA_NOT_AVAILABLE";

        @Positive void positiveCameraNotAvailableDialogButton(final DialogInterface dialog,
                                                              final Bundle args);
    }

    public interface ITakeAnotherPictureDialog {
        @Positive void positiveTakeAnotherPictureDialogButton(final DialogInterface dialog,
                                                               final Bundle args);

        @Negative void negativeTakeAnotherPictureDialogButton(final DialogInterface dialog,
                                                               final Bundle args);
    }

    /**
     * An implementer supplies six methods: three from the progress dialog, two from the folder
     * dialog and one from the network dialog.
     */
    public interface IPhotogrammetryScreenDialogs extends
            IPhotogrammetryProgressDialog,
            ICreateFolderDialog,
            INoNetworkAvailableDialog {

    }
}
