// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView: the scene view of an AR session. Each frame it
// updates the session, keeps the latest ARCore frame and moves the scene's camera to the device camera's pose.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends SceneView {
    private Session session;
    private Frame arFrame;
    private final PlaneRenderer planeRenderer = new PlaneRenderer();

    public ArSceneView(Context context) { super(context); }

    public ArSceneView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setupSession(Session session) {
        this.session = session;
        if (getWidth() > 0) session.setDisplayGeometry(0, getWidth(), getHeight());
    }

    public Session getSession() { return session; }

    /** The frame of the last update, null before the first. */
    public Frame getArFrame() { return arFrame; }

    public PlaneRenderer getPlaneRenderer() { return planeRenderer; }

    @Override
    public void resume() throws CameraNotAvailableException {
        if (session != null) session.resume();
        super.resume();
    }

    @Override
    public void pause() {
        super.pause();
        if (session != null) session.pause();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Always passes rotation 0, while Sceneform's ArSceneView passes the display's actual
        // rotation.
        if (session != null) session.setDisplayGeometry(0, w, h);
    }

    @Override
    protected boolean onBeginFrame(long frameTimeNanos) {
        if (session == null) return false;
        try {
            arFrame = session.update();
        } catch (CameraNotAvailableException | IllegalStateException e) {
            return false;
        }
        // Copies only the device camera's pose to the scene camera, while Sceneform's ArSceneView
        // also gives the scene camera the ARCore camera's projection each frame.
        Pose pose = arFrame.getCamera().getDisplayOrientedPose();
        Camera camera = getScene().getCamera();
        camera.setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
        camera.setWorldRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
        return true;
    }
}
