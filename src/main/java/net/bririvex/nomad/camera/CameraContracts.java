/*
 * Groups the view and presenter interface pairs for the camera screens: a base pair shared by
 * every camera screen, plus pairs for a general camera screen and a photogrammetry capture screen,
 * each extending the base. BaseCameraPresenter implements the base Presenter and calls the base
 * View for margins, orientation locking, UI state and camera errors.
 */
package net.bririvex.nomad.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import io.reactivex.Flowable;

import java.io.IOException;
import java.util.List;

import net.bririvex.nomad.BasePresenter;
import net.bririvex.nomad.data.dialogs.PhotogrammetryInteractor;
import net.bririvex.utils.reactive.ClickEvent;

public interface CameraContracts {
    interface BaseCameraContact {
        /**
         * Common methods for every camera screen view.
         */
        interface View {
            /**
             * BaseCameraPresenter calls this only when at least one margin is nonzero.
             */
            void setCameraPreviewMargins(final int marginX, final int marginY);
            boolean isTablet();
            /**
             * Called after each state change with that change's args; for PICTURE_PREVIEW the
             * bundle holds the picture path under PICTURE_URI.
             */
            void setUiState(final BaseCameraPresenter.STATE state, final Bundle pictureBundle);
            /**
             * Receives an ActivityInfo.SCREEN_ORIENTATION_* constant: landscape on tablets and
             * portrait on other devices.
             */
            void lockScreenOrientation(final int orientation);
            void showCameraNotAvailableDialog();
            int getOrientation();
        }

        /**
         * Common methods for every camera screen presenter.
         */
        interface Presenter extends BasePresenter {
            /**
             * True when the presenter consumed the back press.
             */
            boolean onBackPressed();
            void onMeasure(final int width, final int height);
            int getDefaultCamera();
            void takePicture();
            void fitCameraPreview(final int w, final int h, final Context context);
            /**
             * Throws the IOException raised when binding the preview to the surface holder fails.
             */
            void drawingSurfaceReady(final SurfaceHolder holder, final Context context) throws
                    IOException;
            void onCreate(Context context);
            boolean onTouch(MotionEvent motionEvent, int screenWidth, int screenHeight);
            /**
             * Returns whatever CameraPermissionUtil reports for the request code and grant
             * results.
             */
            boolean onRequestPermissionResult(final int requestCode, final String[] permissions, final int[] grantResults);
            /**
             * Must not be null; BaseCameraPresenter builds Nomad_ plus a timestamp and .jpg.
             */
            @NonNull
            String composeImageName();

            void handleCameraPermission(Activity activity);
        }

    }

    interface CameraScreenContract {
        interface View extends BaseCameraContact.View {
            void showTakeAnotherPictureDialog(boolean show);
            void setFlashModeUi(String flashMode);
            void swapCameraUi();
        }

        interface Presenter extends BaseCameraContact.Presenter {
            boolean isFlashSupported();
            void toggleNextFlashMode();
            boolean isCameraSwapSupported();
            void swapCamera(int fromCameraId, int toCameraId);
            void retakePicture();
            void pickImageFromGallery(Activity activity);
            String getCurrentFolderPath();
            void startImageUpload(Context context, String newPictureName);
            void onActivityResult(Context context, int requestCode, int resultCode, Intent data);
            void onPositiveSaveFileButtonClicked(final Context context, final String newPictureName);
        }
    }

    interface PhotogrammetryContract {
        interface View extends BaseCameraContact.View {
            void showInvalidPhotogrammetryJobDialog();
            void setBadgeValue(final int badgeValue);
            void finishActivity();
            /**
             * Capture button clicks delivered as an RxJava Flowable stream.
             */
            Flowable<ClickEvent> captureButtonEvents();
            ContentResolver getContentResolver();
            void closeUploadingDialog();
            void showCircularProgress(ProgressSpinnerUIState uiState);
            void showJobFailedDialog(final List<String> filePathList);
            void showUnexpectedErrorSnackbar();
            void showJobSubmittedToast(final int jobsLeft);
            void showUploadingDialog(int numberOfFiles);
            void updateUploadProgress(int fileId, int percentage);
            void showStartJobDialog(String projectName, int fileCount);
        }
        /**
         * Adds the photogrammetry job operations inherited from PhotogrammetryInteractor to the
         * base camera presenter.
         */
        interface Presenter extends BaseCameraContact.Presenter, PhotogrammetryInteractor {
            void setPicturesTaken(List<String> picturePaths);
            List<String> getPicturesTaken();
            void onDonePressed();
            void pauseCameraPreview();
            void resumeCameraPreview();
            void dontStartJobAfterUpload();
        }
    }
}
