// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderer: here it only knows the surface it would draw to.
package com.google.ar.sceneform.rendering;

import android.view.SurfaceView;

public class Renderer {
    private final SurfaceView surfaceView;

    public Renderer(SurfaceView surfaceView) { this.surfaceView = surfaceView; }

    public SurfaceView getSurfaceView() { return surfaceView; }
}
