// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.PlaneDiscoveryController: shows or hides the "move your
// phone" hint view.
package com.google.ar.sceneform.ux;

import android.view.View;

public class PlaneDiscoveryController {
    private final View instructionsView;
    private boolean showing;

    public PlaneDiscoveryController(View instructionsView) { this.instructionsView = instructionsView; }

    public boolean isShowing() { return showing; }

    public void show() {
        showing = true;
        if (instructionsView != null) instructionsView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        showing = false;
        if (instructionsView != null) instructionsView.setVisibility(View.GONE);
    }
}
