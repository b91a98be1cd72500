// Stand-in for Sceneform's com.google.ar.sceneform.SceneView: a plain view (a SurfaceView, no GL drawing) that holds
// the scene, runs its update loop (about 30 frames a second, on the main thread) while resumed and passes touches to it.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.Renderer;
import java.util.ArrayList;
import java.util.List;

public class SceneView extends SurfaceView implements Runnable {
    private static final long FRAME_MILLIS = 33;

    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private final Scene scene;
    private Renderer renderer;
    private boolean resumed;
    private long lastFrameNanos;
    private final List<Surface> mirrorSurfaces = new ArrayList<>();

    public SceneView(Context context) {
        super(context);
        scene = new Scene(this);
        renderer = new Renderer(this);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scene = new Scene(this);
        renderer = new Renderer(this);
    }

    public Scene getScene() { return scene; }

    /** Null once destroyed. */
    public Renderer getRenderer() { return renderer; }

    public void resume() throws CameraNotAvailableException {
        if (resumed || renderer == null) return;
        resumed = true;
        lastFrameNanos = 0;
        frameHandler.postDelayed(this, FRAME_MILLIS);
    }

    public void pause() {
        resumed = false;
        frameHandler.removeCallbacks(this);
    }

    public void destroy() {
        pause();
        renderer = null;
    }

    @Override
    public void run() {
        if (!resumed) return;
        long frameTimeNanos = SystemClock.uptimeMillis() * 1_000_000L;
        long delta = lastFrameNanos == 0 ? 0 : frameTimeNanos - lastFrameNanos;
        lastFrameNanos = frameTimeNanos;
        if (onBeginFrame(frameTimeNanos)) scene.dispatchUpdate(new FrameTime(frameTimeNanos, delta));
        if (resumed) frameHandler.postDelayed(this, FRAME_MILLIS);
    }

    /** Work before the scene updates; false skips this frame's update. */
    protected boolean onBeginFrame(long frameTimeNanos) { return true; }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        scene.onTouchEvent(motionEvent);
        return true;
    }

    /** Frames are also shown on the surface (e.g. a video recorder's) for as long as it is mirrored to. */
    public void startMirroringToSurface(Surface surface, int left, int bottom, int width, int height) {
        if (!mirrorSurfaces.contains(surface)) mirrorSurfaces.add(surface);
    }

    public void stopMirroringToSurface(Surface surface) { mirrorSurfaces.remove(surface); }

    public boolean isMirroringTo(Surface surface) { return mirrorSurfaces.contains(surface); }
}
