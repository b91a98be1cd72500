package net.bririvex.vgm;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import net.bririvex.vgm.VGMEnums.ProjectionMode;
import net.bririvex.vgm.VGMEnums.ViewMode;
import net.bririvex.vgm.scene.Scene;

/**
 * The viewer's GL view over the native engine (JNILibrary). The first onResume loads the scene
 * into the engine off the main thread; a scene with nothing to draw is reported to the
 * OnNo3dModelListener on the main thread. Layer, view mode, projection, joystick and camera
 * commands go to the engine and ask for a new frame.
 */
public class GLNativeSurfaceView extends GLSurfaceView
{
    public interface LayerUpdateCompletedListener
    {
        void onLayerUpdateCompleted();
    }

    private static final String TAG = "GLNativeSurfaceView";

    private final Scene fScene;
    private final OnNo3dModelListener fNo3dModelListener;
    private final Handler fMainHandler = new Handler(Looper.getMainLooper());
    private PreferenceModel fPreferences;
    private Disposable fLoading;

    public GLNativeSurfaceView(Context context, Scene scene, OnNo3dModelListener no3dModelListener)
    {
        super(context);
        fScene = scene;
        fNo3dModelListener = no3dModelListener;

        setEGLContextClientVersion(3);
        setRenderer(new Renderer()
        {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config)
            {
                JNILibrary.onSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height)
            {
                JNILibrary.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl)
            {
                JNILibrary.drawFrame();
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (fLoading == null)
            loadScene();
    }

    /**
     * Runs once, after the caller has registered its metadata listener on the scene, which the
     * VWG scene calls while loading.
     */
    private void loadScene()
    {
        fLoading = Completable.fromAction(fScene::loadScene)
            .subscribeOn(Schedulers.io())
            .subscribe(() ->
            {
                if (JNILibrary.hasGeometry())
                    requestRender();
                else
                    reportNo3dModel();
            }, e ->
            {
                Log.e(TAG, "cannot load " + fScene.getFilePath(), e);
                reportNo3dModel();
            });
    }

    private void reportNo3dModel()
    {
        fMainHandler.post(fNo3dModelListener::onNo3dModel);
    }

    public void setPreferences(PreferenceModel preferences)
    {
        fPreferences = preferences;
    }

    public void setLayerVisibilities(long[] layerIds, int[] visibilities, LayerUpdateCompletedListener listener)
    {
        for (int i = 0; i < layerIds.length; ++i)
            JNILibrary.setLayerVisibility(layerIds[i], visibilities[i]);
        requestRender();
        listener.onLayerUpdateCompleted();
    }

    public void setLayerVisibility(long layerId, int visibility, LayerUpdateCompletedListener listener)
    {
        JNILibrary.setLayerVisibility(layerId, visibility);
        requestRender();
        listener.onLayerUpdateCompleted();
    }

    public void setViewMode(ViewMode viewMode)
    {
        JNILibrary.setViewMode(viewMode.ordinal());
        requestRender();
    }

    public void setCurrentProjection(ProjectionMode projectionMode)
    {
        JNILibrary.setProjection(projectionMode.ordinal());
        requestRender();
    }

    /**
     * Pan turns the view sideways and tilt up or down; the invert-Y preference reverses the tilt.
     */
    public void joystickMoved(double pan, double tilt)
    {
        boolean invertY = fPreferences != null && fPreferences.isInvertY();
        JNILibrary.moveCamera(pan, invertY ? -tilt : tilt);
        requestRender();
    }

    public void resetCamera()
    {
        JNILibrary.resetCamera();
        requestRender();
    }

    /**
     * Stops a load still running and frees the engine's scene.
     */
    public void teardown()
    {
        if (fLoading != null)
            fLoading.dispose();
        JNILibrary.release();
    }
}
