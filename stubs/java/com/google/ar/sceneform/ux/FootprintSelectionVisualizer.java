// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.FootprintSelectionVisualizer: a footprint node put under the
// selected node (as data; nothing is drawn).
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class FootprintSelectionVisualizer implements SelectionVisualizer {
    private final Node footprintNode = new Node();

    public FootprintSelectionVisualizer() { footprintNode.setName("footprint"); }

    public Node getFootprintNode() { return footprintNode; }

    @Override
    public void applySelectionVisual(BaseTransformableNode node) { footprintNode.setParent(node); }

    @Override
    public void removeSelectionVisual(BaseTransformableNode node) {
        if (footprintNode.getParent() == node) footprintNode.setParent(null);
    }
}
