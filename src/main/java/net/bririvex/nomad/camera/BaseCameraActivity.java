/*
 * Shared camera-screen logic that passes its decisions to a presenter supplied by the subclass and
 * keeps the camera preview view in its frame. onResume subscribes the presenter, checks camera
 * permission again and re-adds the preview. onPause unsubscribes and detaches the preview.
 * setUiState switches between the capture and preview screens, and entering capture rebuilds the
 * preview through initUi.
 */
package net.bririvex.nomad.camera;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import net.bririvex.nomad.R;
import net.bririvex.utils.NomadLogger;
import net.bririvex.vwdialogmanager.VWDialogBuilder;
import net.bririvex.widget.dialog.DialogInterfaces;

/**
 * This activity is the base class for the camera activity.
 *
 */
public abstract class BaseCameraActivity extends AppCompatActivity implements
    DialogInterfaces.ICameraNotAvailable, CameraContracts.BaseCameraContact.View {

  //region CONSTANTS
  public static final int CAMERA_SCREEN_REQUEST = 101;
  /**
   * Child indexes in the R.id.switcher ViewSwitcher: 0 is the capture layout and 1 is the picture
   * preview.
   */
  private static final int SCREEN_TAKING_PICTURE = 0;
  static final int SCREEN_PICTURE_PREVIEW = 1;

  final static String IS_PICTURE_SAVED = "IsPictureSaved";
  final static float DISABLED_BUTTON_ALPHA = 0.3f;

  //endregion

  //region DATA
  private CameraPreview mPreview;
  private FrameLayout fFramePreview;
  //endregion

  //region LIFE-CYCLE
  @Override
  protected void onPause() {
    super.onPause();
    getPresenter().unsubscribe();
    // fFramePreview stays null until initUi runs, so a pause before that skips the removal.
    if (fFramePreview != null) {
      fFramePreview.removeView(mPreview);
    }

    // The presenter is kept across pauses that are not final and is released only when the
    // activity is finishing.
    if (isFinishing()) {
      clearPresenter();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    CameraContracts.BaseCameraContact.Presenter vPresenter = getPresenter();
    vPresenter.subscribe();

    vPresenter.handleCameraPermission(this);

    // The count check stops mPreview from being added twice if initUi has already put a preview in
    // the frame.
    if (fFramePreview != null && fFramePreview.getChildCount() == 0) {
      fFramePreview.addView(mPreview);
    }
  }

  @Override
  public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions,
      int[] pGrantResults) {
    // A false result from the presenter ends the activity.
    if (!getPresenter().onRequestPermissionResult(pRequestCode, pPermissions, pGrantResults)) {
      finish();
    }
  }
  //endregion

  //region Back Button handling

  @Override
  public void onBackPressed() {
    // True means the presenter has handled the back press, so the default back handling is
    // skipped.
    if (getPresenter().onBackPressed()) {
      return;
    }
    super.onBackPressed();
  }

  //endregion

  //region View Implementation
  @Override
  public void lockScreenOrientation(int pOrientation) {
    setRequestedOrientation(pOrientation);
  }

  @Override
  public void setCameraPreviewMargins(int pSideMargin, int pTopMargin) {
    NomadLogger.INSTANCE.logDebug("CAMERA_TESTS", "setCameraPreviewMargins");
    // initUi must have created mPreview before this is called.
    mPreview.setMargins(pSideMargin, pTopMargin);
  }

  @Override
  public void showCameraNotAvailableDialog() {
    new VWDialogBuilder()
        .setFragmentManager(this.getSupportFragmentManager())
        .setDialogTitleResId(R.string.error)
        .setDialogMessageResId(R.string.camera_screen_camera_not_available)
        .setPositiveButtonTextId(android.R.string.ok)
        .setListenersInterface(DialogInterfaces.ICameraNotAvailable.class)
        .show();
  }

  @Override
  public void positiveCameraNotAvailableDialogButton(DialogInterface pDialog, Bundle pArgs) {
    finish();
  }

  @Override
  public int getOrientation() {
    return this.getResources().getConfiguration().orientation;
  }

  @Override
  public void setUiState(BaseCameraPresenter.STATE pState, Bundle pExtraData) {
    ViewSwitcher vSwitcher = findViewById(R.id.switcher);
    // There is no default branch, so any other state leaves the screen unchanged.
    switch (pState) {
      case TAKING_PICTURE:
        showTakingPictureUI(vSwitcher);
        break;
      case PICTURE_PREVIEW:
        showPicturePreviewUI(vSwitcher, pExtraData);
        break;
    }
  }




  private void showTakingPictureUI(ViewSwitcher vSwitcher) {
    vSwitcher.setDisplayedChild(SCREEN_TAKING_PICTURE);
    // Each switch to capture builds a new CameraPreview, which replaces the old one in the frame.
    initUi();
  }


  //endregion

  //region UI

  void initUi() {
    CameraContracts.BaseCameraContact.Presenter vPresenter = getPresenter();
    //Camera related
    mPreview = new CameraPreview(this, vPresenter);

    fFramePreview = findViewById(R.id.camera_preview);

    // Clearing first keeps exactly one preview in the frame and drops any earlier CameraPreview.
    fFramePreview.removeAllViews();
    fFramePreview.addView(mPreview);

    // Touch events go to the presenter with the preview's measured width and height, and its
    // return value decides whether the touch is consumed.
    mPreview.setOnTouchListener((v, event) -> vPresenter
        .onTouch(event, mPreview.getMeasuredWidth(), mPreview.getMeasuredHeight()));

    setupCameraSpecificUI();
  }

  @Override
  public boolean isTablet() {
    return this.getResources().getBoolean(R.bool.is_tablet);
  }

  CameraPreview getPreview() {
    return mPreview;
  }
  //endregion

  //region Abstract methods
  protected abstract void clearPresenter();

  abstract void setupCameraSpecificUI();

  /**
   * Called by setUiState with the switcher and extra data for the PICTURE_PREVIEW state.
   */
  abstract void showPicturePreviewUI(ViewSwitcher vSwitcher, Bundle pExtraData);

  protected abstract CameraContracts.BaseCameraContact.Presenter getPresenter();
  //endregion
}
