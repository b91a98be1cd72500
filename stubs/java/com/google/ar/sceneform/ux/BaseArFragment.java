// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.BaseArFragment: a fragment holding an ArSceneView over the
// stand-in device's AR session. Touches go to the transformation system; a tap that meets no node is hit-tested
// against the session's planes and reported to the tap-on-plane listener. The plane hint hides once a plane is found.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;

public abstract class BaseArFragment extends Fragment {
    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private ArSceneView arSceneView;
    private TransformationSystem transformationSystem;
    private PlaneDiscoveryController planeDiscoveryController;
    private GestureDetector gestureDetector;
    private OnTapArPlaneListener onTapArPlaneListener;

    public ArSceneView getArSceneView() { return arSceneView; }

    public TransformationSystem getTransformationSystem() { return transformationSystem; }

    public PlaneDiscoveryController getPlaneDiscoveryController() { return planeDiscoveryController; }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) { onTapArPlaneListener = listener; }

    protected Config getSessionConfiguration(Session session) {
        return new Config(session).setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        frame.addView(arSceneView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The plane hint is plain text, where Sceneform's fragment shows an animated hand.
        TextView hint = new TextView(inflater.getContext());
        hint.setText("Move your phone slowly to find a surface");
        hint.setGravity(Gravity.CENTER);
        frame.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        planeDiscoveryController = new PlaneDiscoveryController(hint);
        transformationSystem = new TransformationSystem(getResources().getDisplayMetrics(), new FootprintSelectionVisualizer());
        gestureDetector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap(e);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) { return true; }
        });
        arSceneView.getScene().addOnPeekTouchListener(this::onPeekTouch);
        arSceneView.getScene().addOnUpdateListener(this::onUpdate);
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (arSceneView.getSession() == null) {
            // The session is made without asking for camera permission or checking that ARCore is
            // installed, both of which Sceneform's fragment does first.
            Session session = new Session(requireContext());
            session.configure(getSessionConfiguration(session));
            arSceneView.setupSession(session);
        }
        try {
            arSceneView.resume();
        } catch (CameraNotAvailableException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        arSceneView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (arSceneView != null) arSceneView.destroy();
    }

    protected void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        transformationSystem.onTouch(hitTestResult, motionEvent);
        if (hitTestResult.getNode() == null) gestureDetector.onTouchEvent(motionEvent);
    }

    protected void onUpdate(FrameTime frameTime) {
        Session session = arSceneView.getSession();
        if (session == null || !planeDiscoveryController.isShowing()) return;
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            if (plane.getTrackingState() == TrackingState.TRACKING) {
                planeDiscoveryController.hide();
                return;
            }
        }
    }

    /** A tap that met no node: the first found plane under the finger, if any, goes to the listener. */
    private void onSingleTap(MotionEvent motionEvent) {
        Frame frame = arSceneView.getArFrame();
        if (frame == null || onTapArPlaneListener == null) return;
        for (HitResult hit : frame.hitTest(motionEvent.getX(), motionEvent.getY())) {
            if (hit.getTrackable() instanceof Plane && ((Plane) hit.getTrackable()).isPoseInPolygon(hit.getHitPose())) {
                onTapArPlaneListener.onTapPlane(hit, (Plane) hit.getTrackable(), motionEvent);
                return;
            }
        }
    }
}
