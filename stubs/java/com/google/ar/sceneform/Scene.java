// Stand-in for Sceneform's com.google.ar.sceneform.Scene: the root of the node tree, with its camera and sun, the
// per-frame update listeners, and touch dispatch (peek listeners, then the node touched, then the scene's listener)
// with hit tests of screen rays against the nodes' collision shapes.
package com.google.ar.sceneform;

import android.view.MotionEvent;
import com.google.ar.sceneform.collision.Ray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface OnTouchListener {
        boolean onSceneTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private final SceneView view;
    private final Camera camera;
    private final Sun sunlight;
    private final List<OnUpdateListener> updateListeners = new ArrayList<>();
    private final List<OnPeekTouchListener> peekTouchListeners = new ArrayList<>();
    private OnTouchListener onTouchListener;
    private Node touchTarget;

    public Scene(SceneView view) {
        this.view = view;
        camera = new Camera(this);
        sunlight = new Sun();
        addChild(camera);
        addChild(sunlight);
    }

    public SceneView getView() { return view; }

    public Camera getCamera() { return camera; }

    public Node getSunlight() { return sunlight; }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (listener != null && !updateListeners.contains(listener)) updateListeners.add(listener);
    }

    public void removeOnUpdateListener(OnUpdateListener listener) { updateListeners.remove(listener); }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        if (!peekTouchListeners.contains(listener)) peekTouchListeners.add(listener);
    }

    public void removeOnPeekTouchListener(OnPeekTouchListener listener) { peekTouchListeners.remove(listener); }

    public void setOnTouchListener(OnTouchListener listener) { onTouchListener = listener; }

    /** One frame: the update listeners, then every active node. */
    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener l : new ArrayList<>(updateListeners)) l.onUpdate(frameTime);
        for (Node child : new ArrayList<>(getChildren())) child.dispatchUpdate(frameTime);
    }

    public HitTestResult hitTest(MotionEvent motionEvent) {
        List<HitTestResult> all = hitTestAll(motionEvent);
        return all.isEmpty() ? new HitTestResult() : all.get(0);
    }

    public List<HitTestResult> hitTestAll(MotionEvent motionEvent) {
        return hitTestAll(camera.screenPointToRay(motionEvent.getX(), motionEvent.getY()));
    }

    public HitTestResult hitTest(Ray ray) {
        List<HitTestResult> all = hitTestAll(ray);
        return all.isEmpty() ? new HitTestResult() : all.get(0);
    }

    /** Every active node whose collision shape the ray meets, nearest first. */
    public List<HitTestResult> hitTestAll(Ray ray) {
        List<HitTestResult> hits = new ArrayList<>();
        callOnHierarchy(node -> {
            if (!node.isActive() || node == camera) return;
            float d = node.rayDistance(ray.getOrigin(), ray.getDirection());
            if (d >= 0) hits.add(new HitTestResult(node, d, ray.getPoint(d)));
        });
        Collections.sort(hits, (a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }

    /** A touch on the view: peek listeners see it first, then the touched node (kept for the whole gesture), then the scene. */
    boolean onTouchEvent(MotionEvent motionEvent) {
        HitTestResult hit = hitTest(motionEvent);
        for (OnPeekTouchListener l : new ArrayList<>(peekTouchListeners)) l.onPeekTouch(hit, motionEvent);
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) touchTarget = hit.getNode();
        boolean handled = false;
        if (touchTarget != null) handled = touchTarget.dispatchTouchEvent(hit, motionEvent);
        if (!handled && onTouchListener != null) handled = onTouchListener.onSceneTouch(hit, motionEvent);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touchTarget = null;
        return handled;
    }

}
