/*
 * Hosts the camera preview on a SurfaceView and passes its surface events and measured size to a
 * presenter. When the surface is created, the presenter gets the holder so it can start drawing.
 * The first surface size is recorded, and every later fit uses that first size, including fits
 * made after a camera change. changeCamera resets the margins, refits, and hands the same holder
 * to the presenter again. setMargins only works while the view sits inside a FrameLayout.
 */
package net.bririvex.nomad.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import net.bririvex.utils.NomadLogger;

@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private CameraContracts.BaseCameraContact.Presenter fPresenter;

    private int fInitialSurfaceWidth;
    private int fInitialSurfaceHeight;

    public CameraPreview(Context context, CameraContracts.BaseCameraContact.Presenter presenter) {
        super(context);
        fPresenter = presenter;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        // Registering this view as the callback is what makes surfaceCreated and surfaceChanged
        // reach the presenter.
        mHolder.addCallback(this);
        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // -1 in both fields means no size has been recorded yet. surfaceChanged replaces the pair
        // only while both are still -1.
        fInitialSurfaceWidth = -1;
        fInitialSurfaceHeight = -1;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try{
            // An IOException is only logged at debug level. Nothing is retried here.
            fPresenter.drawingSurfaceReady(getHolder(), getContext());
        } catch (IOException e) {
            NomadLogger.INSTANCE.logDebug("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Nothing is released here when the surface goes away.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {}

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Skips fitting when the holder has no surface to draw on.
        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // Fit camera to current surface size when it first gets updated
        if(fInitialSurfaceWidth == -1 && fInitialSurfaceHeight == -1) {
            // Only the first call stores the size. For example, if the first call is 1080x1920 and
            // a later call is 1920x1080, the fit still uses 1080x1920.
            fInitialSurfaceWidth = w;
            fInitialSurfaceHeight = h;
        }

        fPresenter.fitCameraPreview(fInitialSurfaceWidth, fInitialSurfaceHeight, getContext());
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the spec's size for an exact spec and the suggested minimum for an
        // unspecified one, so the view takes whatever space its parent gives it.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The presenter is told the size only after setMeasuredDimension has stored it.
        fPresenter.onMeasure(width, height);
    }

    void changeCamera() {
        // Margins are cleared before refitting so that margins from the old camera don't carry
        // over to the new one.
        setMargins(0, 0);
        fPresenter.fitCameraPreview(fInitialSurfaceWidth, fInitialSurfaceHeight, getContext());

        try {
            fPresenter.drawingSurfaceReady(getHolder(), getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void setMargins(int horizontalMargin, int verticalMargin) {
        // The cast throws a ClassCastException unless the parent gave FrameLayout params.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        this.setLayoutParams(layoutParams);
    }
}
