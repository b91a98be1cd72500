/*
 * Presents the capture screen. On top of BaseCameraPresenter it adds flash mode cycling,
 * front/back camera swapping, gallery picking, and saving a picture before marking it for upload.
 * On init and after each swap, the camera's supported flash modes are checked; flash is enabled
 * only when all three modes exist, and it then starts at auto. Saving runs on the io scheduler,
 * and its boolean result reaches the view's take-another dialog on the main thread. Captured
 * pictures and gallery picks both move the state to PICTURE_PREVIEW with a bundle of arguments.
 */
package net.bririvex.nomad.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.nomad.thumbnails.ThumbnailUtils;
import net.bririvex.utils.Paths;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class CameraScreenPresenter extends BaseCameraPresenter
        implements CameraContracts.CameraScreenContract.Presenter {
    /**
     * The array order sets the cycle: auto, then on, then off, then back to auto.
     */
    private static final String[] FLASH_MODES = {
            Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_OFF,
    };

    private boolean fIsFlashSupported;
    private String fFlashMode;

    private final CameraContracts.CameraScreenContract.View fView;

    @Override
    public void init() {
        super.init();
        // Reads the camera right after super.init returns.
        setupFlashModes(getCamera().getParameters());
    }

    CameraScreenPresenter(CameraContracts.CameraScreenContract.View view, String folderResourceUri) {
        super(view, folderResourceUri);
        fView = view;
    }

    @Override
    public void retakePicture() {
        MetricsEventHandler.trackUserActionCamera("back_from_photo_preview_button_clicked");
        setState(STATE.TAKING_PICTURE);
    }

    @Override
    void onTakingPictureDone() {
    }

    @Override
    public void swapCamera(int currentCamOrientation, int previousCamOrientation) {
        // stop preview before making changes
        getCamera().stopPreview();
        // The current camera is stopped and released before the other one is opened.
        getCamera().release();

        // swap the id of the camera to be used
        if (getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        // setup camera
        setupCameraInstance();
        // A null camera means opening failed. The dialog is shown and the UI isn't swapped.
        if (getCamera() == null) {
            fView.showCameraNotAvailableDialog();
            return;
        }
        getCamera().startPreview();
        setupCameraSpecificStuff();
        setupFlashModes(getCamera().getParameters());

        // Tablets pass the two sizes to the preview size search in the opposite order from phones.
        // The picture size search always uses current first.
        if(fView.isTablet()) {
            setPreviewSize(CameraUtils.getOptimalPreviewSize(getSupportedPreviewSizes(), currentCamOrientation, previousCamOrientation));
        } else {
            setPreviewSize(CameraUtils.getOptimalPreviewSize(getSupportedPreviewSizes(), previousCamOrientation, currentCamOrientation));
        }
        setPictureSize(CameraUtils.getOptimalPreviewSize(getSupportedPictureSizes(), currentCamOrientation, previousCamOrientation));
        setLastOrientation(-1);

        // The view refits the preview and redoes its buttons for the new camera.
        fView.swapCameraUi();
    }

    @Override
    public boolean isCameraSwapSupported() {
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public boolean isFlashSupported() {
        return fIsFlashSupported;
    }

    @Override
    public void toggleNextFlashMode() {
        MetricsEventHandler.trackUserActionCamera("flash_button_clicked");

        // indexOf returns -1 for a null or unknown mode, so the next index is 0 (auto). From auto
        // at index 0, the next is (0+1)%3 = 1, which is on.
        int nextModeIdx = (Arrays.asList(FLASH_MODES).indexOf(fFlashMode) + 1) % FLASH_MODES.length;
        fFlashMode = FLASH_MODES[nextModeIdx];

        setFlashMode(fFlashMode);
    }

    private void setupFlashModes(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        // getSupportedFlashModes returns null on cameras without flash. A camera supporting only
        // some of the three modes also counts as unsupported.
        fIsFlashSupported = ((flashModes != null) && flashModes.containsAll(Arrays.asList(FLASH_MODES)));

        if (fIsFlashSupported) {
            // When flash is unsupported, fFlashMode keeps its previous value and the icon is not
            // updated.
            setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
    }

    private void setFlashMode(String newMode) {
        fFlashMode = newMode;

        // Fetches a fresh copy of the parameters, changes only the flash mode, and writes it back.
        Camera.Parameters parameters = getCamera().getParameters();
        parameters.setFlashMode(fFlashMode);
        getCamera().setParameters(parameters);

        fView.setFlashModeUi(newMode);
    }

    @Override
    public void onPositiveSaveFileButtonClicked(Context context, String currentFileName) {
        startImageUpload(context, currentFileName);
    }

    @Override
    public void startImageUpload(Context context, String currentFileName) {
        // The save runs off the main thread. A thrown error is only printed, and no dialog is
        // shown.
        Observable
                .fromCallable(() -> savePictureAndMarkForUpload(context, currentFileName))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        fView::showTakeAnotherPictureDialog,
                        Throwable::printStackTrace);
    }

    @Override
    public void pickImageFromGallery(Activity activity) {
        // The chooser offers the GET_CONTENT picker, with the MediaStore ACTION_PICK intent added
        // as an extra initial option.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        Intent galleryIntent = new Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(intent, activity.getString(
                R.string.camera_screen_select_photo));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { galleryIntent });

        // onActivityResult matches the result by the PICK_IMAGE request code.
        activity.startActivityForResult(chooserIntent, PICK_IMAGE);
    }

    private boolean savePictureAndMarkForUpload(Context context, String currentFileName) {
        File file = createFileWithName(currentFileName);
        boolean isPictureSaved = savePictureToUserFolder(context.getContentResolver(), file);
        // The upload mark and the thumbnail are made only for a file that was saved.
        if (isPictureSaved) {
            markPictureAsUnuploaded(file);
            ThumbnailUtils.createLocalThumbnailForImageFile(file);
        }

        return isPictureSaved;
    }

    @Override
    void onPostPictureTaken(Bundle args) {
        MetricsEventHandler.trackUserActionCamera("capture_photo_button_clicked");

        setState(STATE.PICTURE_PREVIEW, args);
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // A result without a data URI is dropped without notice.
            if (data != null && data.getData() != null) {
                String uriString = data.getData().toString();
                Bundle args = new Bundle();
                args.putString("pictureUri", uriString);

                setState(STATE.PICTURE_PREVIEW, args);
            }
        }
    }

    @Override
    public String getCurrentFolderPath() {
        return Paths.extractUserPrefixFromResourceUri(fDestinationFolderResourceUri);
    }
}
