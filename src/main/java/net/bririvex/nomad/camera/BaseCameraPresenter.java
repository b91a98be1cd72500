/*
 * Drives a camera screen built on android.hardware.Camera through three states, opening, sizing
 * and releasing the camera as lifecycle and permission callbacks arrive. setState is the hub:
 * entering TAKING_PICTURE runs init, which picks a camera id, opens the camera, caches its
 * supported sizes and starts the orientation listener, while entering PICTURE_PREVIEW records the
 * captured path and releases the camera. The orientation listener keeps fPictureRotation and
 * fCameraRotation current, and takePicture applies fCameraRotation just before capture. The
 * captured JPEG bytes are written to one shared temp file on a background task and then handed to
 * subclasses through onPostPictureTaken and onTakingPictureDone. The save helpers later copy that
 * picture into the destination folder.
 */
package net.bririvex.nomad.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import net.bririvex.ResourceUriComposer;
import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.data.FileManager;
import net.bririvex.utils.BitmapUtils;
import net.bririvex.utils.FileUtils;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;
import net.bririvex.utils.StringExtensions;

/**
 * This class implements common camera presenter patterns.
 */
public abstract class BaseCameraPresenter implements CameraContracts.BaseCameraContact.Presenter {
    /**
     * Bundle key under which the captured picture path travels to setState and to the view.
     */
    static final String PICTURE_URI = "pictureUri";
    public static final int PICK_IMAGE = 2;

    /**
     * TAKING_PICTURE owns an open camera, PICTURE_PREVIEW releases it, and IDLE leaves the camera
     * as it is.
     */
    public enum STATE {
        IDLE,
        TAKING_PICTURE,
        PICTURE_PREVIEW
    }

    private final CameraContracts.BaseCameraContact.View fView;
    protected final String fDestinationFolderResourceUri;

    /**
     * Null after clearCamera, or when CameraUtils could not open a camera.
     */
    private Camera fCamera;
    /**
     * Distinct facing values of the device's cameras, rebuilt by setupCameraTypes on each init.
     */
    private HashSet<Integer> fCameraTypes;
    private CameraGestureListener fGestureListener;
    private GestureDetectorCompat fDetector;
    private OrientationEventListener fOrientationListener;
    private STATE fState;

    private Camera.Size fPreviewSize;
    private Camera.Size fPictureSize;
    /**
     * Picture rotation in degrees (0, 90, 180 or 270), derived from the device orientation and fed
     * into setCameraRotation.
     */
    private int fPictureRotation;
    /**
     * Value passed to Camera.Parameters.setRotation at capture time; setCameraRotation recomputes
     * it.
     */
    private int fCameraRotation;
    /**
     * Display rotation constant captured in onCreate; Surface.ROTATION_0 selects the first
     * quadrant mapping in calculateActualRotation.
     */
    private int fDefaultDisplayOrientation;
    private int fDefaultDisplayRotation;
    private int fOrientation;
    /**
     * Last quadrant code seen; it starts at -1, so the first sensor event always computes
     * fPictureRotation.
     */
    private int fLastOrientation;
    /**
     * -1 until init chooses a camera; once it is set, init keeps it.
     */
    private int fCameraId;
    /**
     * Degrees passed to setDisplayOrientation: 0 on tablets and 90 on phones.
     */
    private int fCameraOrientation;
    /**
     * Extra degrees added for front cameras in setCameraRotation: 180 on tablets and 0 on phones.
     */
    private int fFrontFacingRotationFix;
    private List<Camera.Size> fSupportedPreviewSizes;
    private List<Camera.Size> fSupportedPictureSizes;
    /**
     * Quadrant codes are landscape normal 1, portrait inverted 2, landscape inverted 3 and
     * portrait normal 4; the switch in calculatePictureRotation relies only on their being
     * distinct.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 4;
    private static final int ORIENTATION_PORTRAIT_INVERTED = ORIENTATION_PORTRAIT_NORMAL - 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 1;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = ORIENTATION_LANDSCAPE_NORMAL + 2;
    private String fPicturePath = "";
    /**
     * Prevents overlapping captures; takePicture sets it, and setState, subscribe, a failed
     * takePicture call or a successful write in mPicture clear it.
     */
    private boolean fIsPictureTakingBlocked;
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Resolved once when the class loads, from the application context, so that context must exist
     * before this class is first used.
     */
    private static final File TEMP_PICTURES_DIRECTORY = Paths.picturesDirectory(BririvexApp.getAppContext());
    /**
     * Every capture writes to this one file, so a new picture overwrites the previous one.
     */
    private static final File TEMP_PICTURE_FILE = new File(TEMP_PICTURES_DIRECTORY, "temp.jpg");
    private static final String TAG = "BaseCameraPresenter";

    BaseCameraPresenter(
            final CameraContracts.BaseCameraContact.View view,
            final String destinationFolderResourceUri
    ) {
        fDestinationFolderResourceUri = destinationFolderResourceUri;
        fView = view;
        fLastOrientation = -1;
        fCameraId = -1;
    }

    /**
     * Must run before the other lifecycle methods, because it creates the orientation listener and
     * the gesture detector that subscribe, unsubscribe, onTouch and init dereference. It also
     * captures the display rotation used by every rotation calculation. The state stays IDLE until
     * handleCameraPermission confirms the permissions.
     */
    @Override
    public void onCreate(final Context context) {
        setupOrientation();
        setupOrientationListener(context);
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        fDefaultDisplayOrientation = display.getOrientation();
        fDefaultDisplayRotation = display.getRotation();
        setupCameraGestureLogic(context);
        setState(STATE.IDLE);
    }

    /**
     * The listener receives the current camera through setupCameraInstance and clearCamera; the
     * detector forwards the events from onTouch to it.
     */
    private void setupCameraGestureLogic(Context context) {
        fGestureListener = new CameraGestureListener();
        fDetector = new GestureDetectorCompat(context, fGestureListener);
    }

    /**
     * Returns true when it consumed the press by leaving the preview and returning to capture,
     * which reopens the camera through init; in any other state the caller handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (fState == STATE.PICTURE_PREVIEW) {
            setState(STATE.TAKING_PICTURE);
            return true;
        }
        return false;
    }

    /**
     * The permissions array is not inspected; only the request code and the grant results go to
     * CameraPermissionUtil. The first callback moves to TAKING_PICTURE and the second does
     * nothing; both return Unit.INSTANCE because they are Kotlin function types.
     */
    @Override
    public boolean onRequestPermissionResult(int requestCode, final String[] permissions,
                                             final int[] grantResults) {

        return CameraPermissionUtil.onRequestPermissionResult(
                requestCode,
                grantResults,
                () -> {
                    setState(STATE.TAKING_PICTURE);
                    return Unit.INSTANCE;
                },
                () -> Unit.INSTANCE
        );
    }

    /**
     * Reopens the camera after unsubscribe released it, but only when the state is not IDLE. If
     * the camera cannot be opened, the dialog is shown and the capture flag is left as it was.
     */
    @Override
    public void subscribe() {
        if (fState != STATE.IDLE) {
            fOrientationListener.enable();

            setupCameraInstance();
            if (fCamera != null) {
                fCamera.startPreview();
            } else {
                fView.showCameraNotAvailableDialog();
                return;
            }

            // Sizes are re-read because the camera object is new.
            setupCameraSpecificStuff();
            fIsPictureTakingBlocked = false;
        }
    }

    /**
     * With all permissions granted, an IDLE screen moves to TAKING_PICTURE and so opens the
     * camera; other states are left alone. Without them the state resets to IDLE and the system
     * request goes out with REQUEST_PERMISSIONS; the answer arrives in onRequestPermissionResult.
     */
    @Override
    public void handleCameraPermission(Activity activity) {
        CameraPermissionUtil.handleCameraPermission(activity, (hasAllPermissions, requiredPermissions) -> {
            if (hasAllPermissions) {
                if (fState == STATE.IDLE) {
                    setState(STATE.TAKING_PICTURE);
                }
            } else {
                setState(STATE.IDLE);
                ActivityCompat.requestPermissions(activity, requiredPermissions, REQUEST_PERMISSIONS);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Releases the camera and stops the orientation sensor callbacks until subscribe restores
     * both.
     */
    @Override
    public void unsubscribe() {
        clearCamera();
        fOrientationListener.disable();
    }

    /**
     * Needs the size lists from setupCameraSpecificStuff. The picture size falls back to the first
     * supported entry only when none is set, so a size given through setPictureSize survives later
     * measures.
     */
    @Override
    public void onMeasure(final int width, final int height) {
        setupPreviewSize(width, height);
        if (fPictureSize == null) {
            fPictureSize = getSupportedPictureSizes().get(0);
        }
    }



    /**
     * Phones pass height before width, which matches the portrait lock from setupOrientation;
     * tablets stay in landscape and pass the two in order.
     */
    private void setupPreviewSize(int width, int height) {
        if (fView.isTablet()) {
            fPreviewSize = CameraUtils.getOptimalPreviewSize(fSupportedPreviewSizes, width, height);
        } else {
            fPreviewSize = CameraUtils.getOptimalPreviewSize(fSupportedPreviewSizes, height, width);
        }
    }

    //default back facing camera
    @Override
    public int getDefaultCamera() {
        // Returns a facing constant, not an index; init() maps it to a camera id.
        return (!fCameraTypes.contains(Camera.CameraInfo.CAMERA_FACING_BACK)) ? Camera.CameraInfo
                .CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Hands the current screen size to the gesture listener on every event before the detector
     * classifies the touch.
     */
    @Override
    public boolean onTouch(final MotionEvent motionEvent, int screenWidth, int screenHeight) {
        fGestureListener.setScreenWidth(screenWidth);
        fGestureListener.setScreenHeight(screenHeight);
        return fDetector.onTouchEvent(motionEvent);
    }

    /**
     * Focus mode and rotation are applied right before capture, and the JPEG arrives
     * asynchronously in mPicture. A RuntimeException from the camera clears the flag so the user
     * can try again.
     */
    @Override
    public void takePicture() {
        if (fIsPictureTakingBlocked) {
            return;
        }

        fIsPictureTakingBlocked = true;

        if (fCamera == null) {
            return;
        }

        try {
            setupCameraParameters();
            // The shutter callback is an empty lambda and no raw callback is requested; only the
            // JPEG callback mPicture does any work.
            fCamera.takePicture(() -> {

            }, null, mPicture);
        } catch (final RuntimeException ex) {
            NomadLogger.INSTANCE.logInfo("BaseCameraPresenter", "Exception happened when taking picture");
            ex.printStackTrace();
            fIsPictureTakingBlocked = false;
        }
    }

    /**
     * Stops the preview so the preview and picture sizes can be changed, then swaps the size for
     * portrait surfaces and sets letterbox margins before restarting. Assumes fCamera,
     * fPreviewSize and fPictureSize are set, which means onMeasure ran after init.
     */
    @Override
    public void fitCameraPreview(final int w, final int h, final Context context) {
        // A failure to stop is ignored, so the resize still goes ahead.
        try {
            fCamera.stopPreview();
        } catch (final Exception ignored){

        }

        resizeCamera(fCamera, fPreviewSize, fPictureSize);

        // The long side of the preview is taken as the width before any orientation swap.
        int actualWidth = Math.max(fPreviewSize.width, fPreviewSize.height);
        int actualHeight = Math.min(fPreviewSize.width, fPreviewSize.height);

        // swap width and height on portrait orientation
        if (w < h) {
            int tmpActualWidth = actualWidth;
            actualWidth = actualHeight;
            actualHeight = tmpActualWidth;
        }

        setupCameraPreviewMargins(w, h, actualWidth, actualHeight);

        // start preview with new settings
        try {
            fCamera.startPreview();
        } catch (final Exception e) {
            NomadLogger.INSTANCE.logDebug("CameraPreview", "Error starting camera preview: " + e
                    .getMessage());
        }
    }

    /**
     * Applies both sizes in a single getParameters and setParameters round trip; setParameters
     * throws a RuntimeException if the camera rejects a size.
     */
    private void resizeCamera(final Camera camera, final Camera.Size previewSize,
                              final Camera.Size pictureSize) {
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(parameters);
    }

    /**
     * Opens the camera if none is open, then restarts the preview around the fixed display
     * orientation and the new surface. An IOException from setPreviewDisplay propagates to the
     * caller.
     */
    @Override
    public void drawingSurfaceReady(final SurfaceHolder holder, final Context context) throws IOException {
        if (fCamera == null) {
            setupCameraInstance();
        }

        fCamera.stopPreview();
        fCamera.setDisplayOrientation(fCameraOrientation);
        fCamera.setPreviewDisplay(holder);
        fCamera.startPreview();
    }

    /**
     * Sensor degrees from 0 to 359 are mapped to a quadrant and a picture rotation. When the
     * device lies flat (ORIENTATION_UNKNOWN), the rotation falls back to 90 degrees per display
     * rotation step, so Surface.ROTATION_90, which is 1, gives 90. Every event then recomputes
     * fCameraRotation for the current camera.
     */
    private void setupOrientationListener(final Context context) {
        fOrientationListener = new OrientationEventListener(context, SensorManager
                .SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(final int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    calculateActualRotation(orientation, fDefaultDisplayOrientation);
                } else {
                    fPictureRotation = 90 * fDefaultDisplayRotation;
                }
                setCameraRotation(fCameraId, fDefaultDisplayOrientation);
            }

        };
    }

    /**
     * Tablets lock to landscape with no preview rotation and turn front-camera captures by 180
     * degrees; phones lock to portrait and rotate the preview by 90 degrees.
     */
    private void setupOrientation() {
        if (fView.isTablet()) {
            fCameraOrientation = 0;
            fFrontFacingRotationFix = 180;
            fView.lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            fCameraOrientation = 90;
            fFrontFacingRotationFix = 0;
            fView.lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Splits the sensor circle into four 90-degree quadrants centred on 0, 90, 180 and 270; the
     * name each quadrant gets depends on whether the default display rotation is ROTATION_0.
     * Example: with ROTATION_0, 100 degrees gives PORTRAIT_NORMAL (4), so fPictureRotation becomes
     * 270; with any other default rotation the same 100 degrees gives LANDSCAPE_INVERTED.
     */
    private void calculateActualRotation(final int orientation,
                                         final int defaultDisplayOrientation) {

        if (defaultDisplayOrientation == Surface.ROTATION_0) {
            if (orientation >= 315 || orientation < 45) {
                fOrientation = ORIENTATION_LANDSCAPE_NORMAL;
            } else if (orientation < 315 && orientation >= 225) {
                fOrientation = ORIENTATION_PORTRAIT_INVERTED;
            } else if (orientation < 225 && orientation >= 135) {
                fOrientation = ORIENTATION_LANDSCAPE_INVERTED;
            } else if (orientation < 135 && orientation > 45) {
                fOrientation = ORIENTATION_PORTRAIT_NORMAL;
            }
        } else {
            if (orientation >= 315 || orientation < 45) {
                fOrientation = ORIENTATION_PORTRAIT_NORMAL;
            } else if (orientation < 315 && orientation >= 225) {
                fOrientation = ORIENTATION_LANDSCAPE_NORMAL;
            } else if (orientation < 225 && orientation >= 135) {
                fOrientation = ORIENTATION_PORTRAIT_INVERTED;
            } else if (orientation < 135 && orientation > 45) {
                fOrientation = ORIENTATION_LANDSCAPE_INVERTED;
            }
        }

        // Picture rotation is recomputed only when the quadrant changes, which avoids a CameraInfo
        // query on every sensor event.
        if (fLastOrientation != fOrientation) {
            fPictureRotation = calculatePictureRotation(fOrientation);
        }

        fLastOrientation = fOrientation;
    }

    /**
     * Continuous-picture focus is set only when the camera lists it as supported, since
     * setParameters rejects unsupported values with a RuntimeException, which takePicture catches.
     */
    private void setupCameraParameters() {
        final Camera.Parameters cameraParameters = fCamera.getParameters();
        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters
                .FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        cameraParameters.setRotation(fCameraRotation);
        fCamera.setParameters(cameraParameters);
    }

    /**
     * Portrait quadrants give 270 or 90 for both facings; landscape gives 180 for a front camera
     * and 0 for any other. An unmatched code yields 0.
     */
    private int calculatePictureRotation(final int orientation) {
        final Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(fCameraId, camInfo);

        int picRotation = 0;
        switch (orientation) {
            case ORIENTATION_PORTRAIT_NORMAL:
                picRotation = 270;
                break;
            case ORIENTATION_PORTRAIT_INVERTED:
                picRotation = 90;
                break;
            case ORIENTATION_LANDSCAPE_NORMAL:
            case ORIENTATION_LANDSCAPE_INVERTED:
                picRotation = (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 180 : 0;
                break;
        }

        return picRotation;
    }

    /**
     * Entering PICTURE_PREVIEW reads PICTURE_URI from the args, and this overload passes an empty
     * Bundle.
     */
    void setState(final STATE state) {
        setState(state, new Bundle());
    }

    /**
     * The side effects run before the view is told, so setUiState sees a camera that is already
     * opened or released, and the capture flag is cleared last. Example: PICTURE_PREVIEW with
     * PICTURE_URI set to the temp file path stores that path and releases the camera.
     */
    void setState(final STATE state, final Bundle args) {
        fState = state;
        switch (fState) {
            case TAKING_PICTURE:
                init();
                break;
            case PICTURE_PREVIEW:
                fPicturePath = args.getString(PICTURE_URI);
                clearCamera();
                break;
            case IDLE:
                // Do nothing
                break;
            default:
                break;
        }
        fView.setUiState(state, args);
        fIsPictureTakingBlocked = false;
    }

    /**
     * Produces names of the form Nomad_ plus a yyyyMMdd-HHmmss stamp, the millisecond digits, and
     * .jpg.
     */
    @NonNull
    @Override
    public String composeImageName() {
        return "Nomad_" + getTimeStamp() + ".jpg";
    }

    /**
     * The US locale keeps the digits ASCII whatever the device locale. The millisecond remainder
     * is appended without padding, so the suffix has one to three digits; 5 ms and 50 ms give
     * different lengths.
     */
    private String getTimeStamp() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.US);
        return simpleDateFormat.format(new Date()) + (System.currentTimeMillis() % 1000);
    }

    /**
     * Deletes the temp pictures directory first, so any picture left from an earlier capture is
     * discarded. The default camera id is resolved only while the id is -1, so an id set earlier
     * is kept. The old instance is released before a new one is opened, and then the code computes
     * the rotation, caches the sizes, enables the orientation listener and recreates the empty
     * temp file.
     */
    void init() {
        FileUtils.deleteRecursive(TEMP_PICTURES_DIRECTORY);
        setupCameraTypes();

        if (fCameraTypes.isEmpty()) {
            fView.showCameraNotAvailableDialog();
            return;
        }

        fCameraId = fCameraId == -1 ? findCameraIdByFacing(getDefaultCamera()) : fCameraId;
        clearCamera();
        setupCameraInstance();
        if (fCamera != null) {
            setCameraRotation(fCameraId, fDefaultDisplayOrientation);
            setupCameraSpecificStuff();
            fOrientationListener.enable();

            try {
                if (!TEMP_PICTURE_FILE.exists()) {
                    TEMP_PICTURE_FILE.getParentFile().mkdirs();
                    TEMP_PICTURE_FILE.createNewFile();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } else {
            fView.showCameraNotAvailableDialog();
        }
    }

    /**
     * Returns the index of the first camera with the given facing; if none matches, it returns the
     * facing value itself.
     */
    private static int findCameraIdByFacing(final int facing) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return facing;
    }

    /**
     * Keeps the gesture listener on the same camera object. fCamera may be null when opening
     * failed, and both subscribe and init check for that.
     */
    void setupCameraInstance() {
        fCamera = CameraUtils.getCameraInstance(fCameraId);
        fGestureListener.setCamera(fCamera);
    }

    /**
     * Stops and releases the camera and clears both references. It does nothing when no camera is
     * open, so repeated calls are harmless.
     */
    private void clearCamera() {
        if (fCamera != null) {
            fCamera.stopPreview();
            fCamera.release();
            fCamera = null;
            fGestureListener.setCamera(null);
        }
    }

    /**
     * Example: two back cameras and one front camera give the set {CAMERA_FACING_BACK,
     * CAMERA_FACING_FRONT}.
     */
    private void setupCameraTypes() {
        fCameraTypes = new HashSet<>();

        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            fCameraTypes.add(cameraInfo.facing);
        }
    }

    /**
     * Moves the file write off the camera callback onto AsyncTask's serial executor. The old temp
     * file is deleted and the whole JPEG written; then subclasses get the path under PICTURE_URI,
     * and the capture flag is cleared before onTakingPictureDone. Both subclass hooks run on that
     * background thread, and a write failure only writes a log entry.
     */
    private final Camera.PictureCallback mPicture = (final byte[] data, final Camera camera) ->
        AsyncTask.execute(() -> {
            final File pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                NomadLogger.INSTANCE.logDebug(TAG, "Error creating media file, check storage permissions.");
                return;
            }

            try {
                if (pictureFile.exists()) {
                    pictureFile.delete();
                }

                final FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(data);
                    fos.flush();
                } finally {
                    fos.close();
                }

                final Bundle args = new Bundle();
                args.putString(PICTURE_URI, pictureFile.toString());
                NomadLogger.INSTANCE.logVerbose("tag", "pictureFile is " + pictureFile);
                onPostPictureTaken(args);
                fIsPictureTakingBlocked = false;
                onTakingPictureDone();
            } catch (final FileNotFoundException e) {
                NomadLogger.INSTANCE.logDebug(TAG, "File not found: " + e.getMessage());
            } catch (final IOException e) {
                NomadLogger.INSTANCE.logDebug(TAG, "Error accessing file: " + e.getMessage());
            }
        });



    /**
     * Always the same fixed temp file.
     */
    private static File getOutputMediaFile() {
        return TEMP_PICTURE_FILE;
    }


    /**
     * Requires an open fCamera; the cached lists drive the size choice in onMeasure.
     */
    public void setupCameraSpecificStuff() {
        final Camera.Parameters parameters = fCamera.getParameters();
        fSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
        fSupportedPictureSizes = parameters.getSupportedPictureSizes();
    }

    /**
     * Scales the preview by the smaller of the two factors and centres it; the view is updated
     * only when a margin is nonzero. Example: a 1080x1920 surface with a 1080x1440 preview gives
     * scaleX 1 and scaleY 1.33, so the scale is 1, marginX is 0 and marginY is 240.
     */
    private void setupCameraPreviewMargins(final int surfaceWidth, final int surfaceHeight,
                                         final int actualPreviewWidth, final int actualPreviewHeight) {
        final float scaleX = surfaceWidth / (float) actualPreviewWidth;
        final float scaleY = surfaceHeight / (float) actualPreviewHeight;
        final float scale = Math.min(scaleX, scaleY);

        int marginX = (int) (surfaceWidth - (actualPreviewWidth * scale)) / 2;
        int marginY = (int) (surfaceHeight - (actualPreviewHeight * scale)) / 2;

        if (marginX != 0 || marginY != 0) {
            fView.setCameraPreviewMargins(marginX, marginY);
        }
    }

    /**
     * Combines the sensor mounting angle with fPictureRotation, mirrored for front cameras, then
     * adds an offset for the display rotation and a fixed 270 before wrapping into 0 to 359.
     * Example: a back camera mounted at 90 with fPictureRotation 270 and ROTATION_0 gives (90 -
     * 270 + 360) % 360 = 180, extra 90, and (180 + 90 + 270 + 360) % 360 = 180.
     */
    private void setCameraRotation(final int cameraId, final int orientation) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        final int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (360 - ((info.orientation + fPictureRotation + fFrontFacingRotationFix) % 360)) % 360;
        } else {  // back-facing
            rotation = (info.orientation - fPictureRotation + 360) % 360;
        }
        int extra = 0;
        switch (orientation) {
            case Surface.ROTATION_0:
                extra = 90;
                break;
            case Surface.ROTATION_90:
                break;
            case Surface.ROTATION_180:
                extra = 270;
                break;
            case Surface.ROTATION_270:
                extra = 180;
                break;
        }
        fCameraRotation = (rotation + extra + 270 + 360) % 360;
    }

    /**
     * Appends .jpg only when it is missing, builds a resource URI for the file under the
     * destination folder, then maps that URI to a local path.
     */
    protected String composeNewPictureLocalPath(@NonNull final String destinationFilename) {
        final String imageFileName = StringExtensions.appendIfMissing(destinationFilename, ".jpg");
        String destinationFileLocalPath = Paths.composeLocalFilePath(ResourceUriComposer.INSTANCE.composeFileResourceUriFromParentFolder(
                fDestinationFolderResourceUri, imageFileName), null, false);
        return destinationFileLocalPath;
    }

    /**
     * Creates the parent directories but not the file; mkdirs also returns false when the
     * directories already exist, so its result is not checked.
     */
    File createFileWithName(@NonNull final String destinationFilename) {
        String destinationFileLocalPath = composeNewPictureLocalPath(destinationFilename);
        final File newLocalFile = new File(destinationFileLocalPath);
        //noinspection ResultOfMethodCallIgnored
        newLocalFile.getParentFile().mkdirs();
        return newLocalFile;
    }

    /**
     * Queues the file for upload under the user prefix taken from the destination folder URI.
     */
    void markPictureAsUnuploaded(final File newLocalFile) {
        // Change status of the local picture file to unuploaded
        final String userResourceUri = Paths.extractUserPrefixFromResourceUri(fDestinationFolderResourceUri);
        FileManager.getInstance().addToLocalFilesPendingUpload(newLocalFile, userResourceUri);
    }

    boolean savePictureToUserFolder(final ContentResolver resolver, final File newLocalFile) {
        boolean result = false;
        // Copy the picture into the user folder
        if (fPicturePath.startsWith("content://")){ //fPicturePath is a content uri
            result = FileUtils.saveContentResolverUriToFile(resolver, Uri.parse(fPicturePath), newLocalFile.getAbsolutePath());
        } else {
            result = generateImageNoExif(resolver, fPicturePath, newLocalFile);
        }
        return result;
    }

    /**
     * This function rotates the given image to generate a correct bitmap without the exif tag.
     * Store the generated file at generatedFile
     * @param resolver Content resolver used to load the original image.
     * @param absolutePathToOriginalFile Original image path (actual picture).
     * @param generatedFile File where to save the image with the exif tag removed and rotation applied.
     */
    private boolean generateImageNoExif(final ContentResolver resolver, final String absolutePathToOriginalFile, final File generatedFile) {
        try {
            // The EXIF orientation becomes a matrix so that createBitmap bakes the rotation into
            // the pixels; the whole image is decoded into memory first.
            Matrix image_rotate_mat = BitmapUtils.getImageFileExifOrientationMatrix(absolutePathToOriginalFile);
            Bitmap original_bmp = MediaStore.Images.Media.getBitmap(resolver, Uri.parse("file://" + absolutePathToOriginalFile));
            // Passing true for filter smooths the pixels when the matrix rotates or scales them.
            Bitmap rotated_bmp = Bitmap.createBitmap(original_bmp, 0, 0, original_bmp.getWidth(), original_bmp.getHeight(), image_rotate_mat, true);
            BitmapUtils.saveBitmapToFile(rotated_bmp, generatedFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    Camera getCamera() {
        return fCamera;
    }

    int getCameraId() {
        return fCameraId;
    }

    /**
     * init keeps any id other than -1, so setting one here before init selects that camera.
     */
    void setCameraId(int cameraId) {
        fCameraId = cameraId;
    }

    void setPreviewSize(Camera.Size previewSize) {
        this.fPreviewSize = previewSize;
    }

    void setPictureSize(Camera.Size pictureSize) {
        this.fPictureSize = pictureSize;
    }

    List<Camera.Size> getSupportedPictureSizes() {
        return fSupportedPictureSizes;
    }

    List<Camera.Size> getSupportedPreviewSizes() {
        return fSupportedPreviewSizes;
    }

    /**
     * Setting -1 forces the next sensor event to recompute fPictureRotation.
     */
    void setLastOrientation(int lastOrientation) {
        fLastOrientation = lastOrientation;
    }

    void setPicturePath(String picturePath) {
        fPicturePath = picturePath;
    }

    /**
     * Called on the AsyncTask thread after the JPEG is written, with the temp file path under
     * PICTURE_URI.
     */
    abstract void onPostPictureTaken(final Bundle args);
    /**
     * Called on the same thread, right after the capture flag is cleared.
     */
    abstract void onTakingPictureDone();
}
