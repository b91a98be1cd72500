// Stand-in for Sceneform's com.google.ar.sceneform.rendering.PlaneRenderer: whether found planes are shown, and the
// material they would be drawn with (as data).
package com.google.ar.sceneform.rendering;

import java.util.concurrent.CompletableFuture;

public class PlaneRenderer {
    private boolean enabled = true;
    private boolean visible = true;
    private final CompletableFuture<Material> material =
            CompletableFuture.completedFuture(new Material().withParameter(MaterialFactory.MATERIAL_COLOR, new Color(1f, 1f, 1f, 0.6f)));

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public CompletableFuture<Material> getMaterial() { return material; }
}
