/*
 * Drives the photo capture screen. It reads a destination folder from the intent, builds a
 * CameraScreenPresenter with it, and turns button taps into presenter calls for capture, gallery
 * pick, retake, flash toggle and camera swap. The presenter calls back to update the flash icon,
 * redo the swap-dependent UI, show a taken or picked picture, and ask whether to take another.
 * Saving opens a name-choosing dialog through a shared view model whose save callback starts the
 * presenter's save and upload. Metrics events are recorded on start, on stop, and for each user
 * action.
 */
package net.bririvex.nomad.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.lifecycle.ViewModelProviders;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.utils.BitmapUtils;
import net.bririvex.utils.ToastCreator;
import net.bririvex.vwdialogmanager.DialogUtils;
import net.bririvex.vwdialogmanager.VWDialogBuilder;
import net.bririvex.widget.dialog.DialogInterfaces;
import net.bririvex.widgets.dialogs.NameChoosingDialogViewModel;

public class CameraScreenActivity extends BaseCameraActivity implements
        CameraContracts.CameraScreenContract.View, DialogInterfaces.ITakeAnotherPictureDialog {

    private CameraContracts.CameraScreenContract.Presenter fPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Intent activityIntent = getIntent();
        // This is null when the extra is absent. It is passed unchanged to the presenter.
        String destinationFolderResourceUri = activityIntent.getStringExtra(
                "DESTINATION_FOLDER_RES_URI");

        fPresenter = new CameraScreenPresenter(this, destinationFolderResourceUri);
        fPresenter.onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded. The presenter acts only on a successful gallery pick that
        // carries data.
        fPresenter.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MetricsEventHandler.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MetricsEventHandler.activityStop(this);
    }

    @Override
    public void swapCameraUi() {
        MetricsEventHandler.trackUserActionCamera("switch_camera_button_clicked");

        // Update UI
        getPreview().changeCamera();
        // Both buttons are set up again because the new camera may differ in flash support, and
        // the swap listener must capture the current preview.
        setupCameraSpecificUI();
    }

    void setupCameraSpecificUI() {
        setupSwapButton();
        setupFlashButton();
    }

    @Override
    void showPicturePreviewUI(ViewSwitcher fPreviewViewSwitcher, Bundle args) {
        // runOnUiThread runs the work at once on the UI thread or posts it from any other thread,
        // so this can be called from either.
        runOnUiThread(() -> {
            // NOTE: Destroy rather than hide when switching views
            FrameLayout previewLayout = findViewById(R.id.camera_preview);
            // Removes the live preview views instead of hiding them.
            previewLayout.removeAllViews();

            // Switches the ViewSwitcher to its second child before the URI is checked, so an empty
            // URI leaves that child showing with only a toast.
            fPreviewViewSwitcher.setDisplayedChild(1);

            String pictureUri = args.getString("pictureUri");
            if (TextUtils.isEmpty(pictureUri)) {
                ToastCreator.INSTANCE.showToast(getResources(),
                        R.string.camera_screen_photo_could_not_be_loaded);
                return;
            }

            ImageView previewImageView = fPreviewViewSwitcher.findViewById(R.id.picture_preview);
            // The switcher's measured width and height are passed as the two orientation
            // arguments, in that order.
            int previousCameraOrientation = fPreviewViewSwitcher.getMeasuredWidth();
            int currentCameraOrientation = fPreviewViewSwitcher.getMeasuredHeight();
            showPicturePreview(previewImageView, pictureUri,
                    previousCameraOrientation, currentCameraOrientation);
        });
    }

    @Override
    protected CameraContracts.BaseCameraContact.Presenter getPresenter() {
        return fPresenter;
    }

    @Override
    protected void clearPresenter() {
        // After this, getPresenter returns null.
        fPresenter = null;
    }


    private void showPicturePreview(ImageView previewImageView, String pictureUri,
                                    int previousCameraOrientation, int currentCameraOrientation) {
        try {
            if (pictureUri.startsWith("content://")) {
                setRescaledImage(previewImageView, pictureUri);
            } else {
                Bitmap orientedImage = BitmapUtils.getCorrectlyOrientedImage(this, pictureUri,
                        previousCameraOrientation, currentCameraOrientation);

                // When BitmapUtils returns null, the image view loads the URI directly without
                // reorienting it.
                if (orientedImage == null) {
                    previewImageView.setImageURI(Uri.parse(pictureUri));
                } else {
                    previewImageView.setImageBitmap(orientedImage);
                }
            }

        } catch (IOException exception) {
            exception.printStackTrace();
            DialogUtils.showMessageDialog(CameraScreenActivity.this,
                    R.string.downloads_dialog_download_failed,
                    getResources().getString(R.string.camera_screen_photo_could_not_be_loaded));
            // After the error dialog, the screen goes back to taking pictures with no arguments.
            setUiState(BaseCameraPresenter.STATE.TAKING_PICTURE, null);
        }
    }

    @Override
    public void setFlashModeUi(String mode) {
        // A mode other than the three cases leaves modeIcon at 0.
        int modeIcon = 0;
        switch (mode) {
            case Camera.Parameters.FLASH_MODE_ON:
                modeIcon = R.drawable.ic_flash_on;
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                modeIcon = R.drawable.ic_flash_off;
                break;
            case Camera.Parameters.FLASH_MODE_AUTO:
                modeIcon = R.drawable.ic_flash_auto;
                break;
        }

        ImageButton c = findViewById(R.id.button_toggle_flash);
        c.setImageResource(modeIcon);

        // Runs again so the flash listener and alpha match the current camera's support.
        setupFlashButton();
    }

    private void setupSwapButton() {
        ImageButton swapBtn = findViewById(R.id.button_swap_camera);
        // Swapping is offered only when more than one camera exists. The metric fires on every
        // call, including after each swap.
        if (fPresenter.isCameraSwapSupported()) {
            MetricsEventHandler.trackUserActionCamera("multiple_cameras_detected");

            // The preview's measured width and height are read at click time and passed as
            // swapCamera's first and second arguments.
            swapBtn.setOnClickListener(
                    v -> fPresenter.swapCamera(
                            getPreview().getMeasuredWidth(),
                            getPreview().getMeasuredHeight()));
            swapBtn.setAlpha(1f);
        } else {
            MetricsEventHandler.trackUserActionCamera("multiple_cameras_not_detected");

            swapBtn.setOnClickListener(null);
            // Dims the button and removes its listener, so taps do nothing.
            swapBtn.setAlpha(DISABLED_BUTTON_ALPHA);
        }
    }

    private void setupFlashButton() {
        ImageButton flashBtn = findViewById(R.id.button_toggle_flash);
        if (fPresenter.isFlashSupported()) {
            flashBtn.setOnClickListener(v -> fPresenter.toggleNextFlashMode());
            flashBtn.setAlpha(1f);
        } else {
            flashBtn.setOnClickListener(null);
            flashBtn.setAlpha(DISABLED_BUTTON_ALPHA);
        }
    }

    private void setRescaledImage(ImageView previewImageView, String pictureUri) {
        Pair<Integer, Integer> imageSizes = calculateRescaledImageSize(previewImageView, pictureUri);
        int width = imageSizes.first;
        int height = imageSizes.second;

        // onlyScaleDown skips the resize when the picture is already smaller than the target, so
        // Picasso never enlarges it.
        Picasso.get()
                .load(Uri.parse(pictureUri))
                .resize(width, height)
                .onlyScaleDown()
                .into(previewImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // On a load failure, shows the same dialog as the IOException path and
                        // returns to taking pictures.
                        DialogUtils.showMessageDialog(CameraScreenActivity.this,
                                R.string.downloads_dialog_download_failed,
                                getResources().getString(R.string.camera_screen_photo_could_not_be_loaded));
                        setUiState(BaseCameraPresenter.STATE.TAKING_PICTURE, null);
                    }
                });
    }

    @Override
    public void showTakeAnotherPictureDialog(boolean isPictureSaved) {
        Bundle bundle = new Bundle();
        // displayPictureSavedToast reads this same key from eventArgs to choose its toast.
        bundle.putBoolean("IsPictureSaved", isPictureSaved);

        new VWDialogBuilder()
                .setListenersInterface(DialogInterfaces.ITakeAnotherPictureDialog.class)
                .setFragmentManager(getSupportFragmentManager())
                .setDialogMessageResId(R.string.camera_screen_upload_more_photos)
                .setPositiveButtonTextId(R.string.dialog_yes)
                .setNegativeButtonTextId(R.string.dialog_no)
                .setArgs(bundle)
                .show();
    }

    @Override
    public void initUi() {
        // Lets the base class set up its UI before these listeners are attached.
        super.initUi();
        ((ImageButton) findViewById(R.id.button_pick_gallery))
                .setOnClickListener((View v) -> {
                    // The presenter starts a chooser activity. Its result comes back through
                    // onActivityResult.
                    fPresenter.pickImageFromGallery(this);
                    MetricsEventHandler.trackUserActionCamera("gallery_picker_button_clicked");
                });
        ((ImageButton) findViewById(R.id.button_retake_picture))
                .setOnClickListener((View v) -> {
                    fPresenter.retakePicture();
                    MetricsEventHandler.trackUserActionCamera("retake_picture_clicked");
                });
        ((ImageButton) findViewById(R.id.button_upload_picture))
                .setOnClickListener((View v) -> {
                    // Opens the naming dialog first. The upload starts only from onSave.
                    showFileSaveDialog();
                    MetricsEventHandler.trackUserActionCamera("upload_photo_menu_option_clicked");
                });
        ((ImageButton) findViewById(R.id.button_capture))
                .setOnClickListener((View v) -> getPresenter().takePicture());
    }

    @Override
    public void positiveTakeAnotherPictureDialogButton(DialogInterface dialog, Bundle eventArgs) {
        // Both answers show the save toast first. Yes goes back to capturing, and no closes the
        // activity.
        displayPictureSavedToast(eventArgs);
        fPresenter.retakePicture();
    }

    @Override
    public void negativeTakeAnotherPictureDialogButton(DialogInterface dialog, Bundle eventArgs) {
        displayPictureSavedToast(eventArgs);
        finish();
    }

    private void showFileSaveDialog() {
        MetricsEventHandler.trackUserActionCamera("upload_photo_button_clicked");

        // The view model is scoped to this activity, which lets the dialog fragment obtain the
        // same instance and its callbacks.
        NameChoosingDialogViewModel viewModel =
                ViewModelProviders
                        .of(this)
                        .get(NameChoosingDialogViewModel.class);

        // Hands over the save and finish callbacks and the current folder path before the dialog
        // is shown.
        viewModel.setViewState(
                this::onSave,
                this::onFinish,
                fPresenter.getCurrentFolderPath(),
                false);

        new PictureNameChoosingDialog().show(getSupportFragmentManager(), "nameChoosing");
    }

    /**
     * Returns Unit so it fits the function type expected by the view model.
     */
    private Unit onSave(String currentFileName) {
        fPresenter.onPositiveSaveFileButtonClicked(this, currentFileName);
        return Unit.INSTANCE;
    }

    /**
     * Closing the dialog without saving needs no action here.
     */
    private Unit onFinish() {
        return Unit.INSTANCE;
    }

    private void displayPictureSavedToast(Bundle args) {
        boolean isPictureSaved = args.getBoolean("IsPictureSaved");
        // True shows the uploading message. False shows the could-not-be-saved message.
        int toastMsgResourceId = isPictureSaved ?
                R.string.camera_screen_uploading_photo :
                R.string.camera_screen_photo_could_not_be_saved;
        Toast.makeText(this, toastMsgResourceId, Toast.LENGTH_LONG).show();
    }

    private Pair<Integer, Integer> calculateRescaledImageSize(ImageView previewImageView,
                                                              String pictureUri) {
        // These sizes are 0 if the image view hasn't been measured yet.
        final int previewWidth = previewImageView.getMeasuredWidth();
        final int previewHeight = previewImageView.getMeasuredHeight();
        // If the decode throws, these preview values remain and the scale works out to 1.
        int photoWidth = previewWidth;
        int photoHeight = previewHeight;

        try (InputStream in = getContentResolver().openInputStream(Uri.parse(pictureUri))) {
            // decode image size
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the dimensions are read and no bitmap is
            // allocated.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opt);

            // BitmapFactory reports -1 here when the stream cannot be decoded.
            photoWidth = opt.outWidth;
            photoHeight = opt.outHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Taking the larger ratio makes the result cover the preview in both directions. For a
        // 1080x1920 preview and a 4000x3000 photo, the ratios are 0.27 and 0.64, so the scale is
        // 0.64 and the result is 2560x1920.
        final float desiredScale = Math.max(
                previewWidth / (float) photoWidth,
                previewHeight / (float) photoHeight);

        // Casting to int truncates any fractional pixels.
        return new Pair<>((int) (desiredScale * photoWidth), (int) (desiredScale * photoHeight));
    }
}
