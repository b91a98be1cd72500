// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.BaseTransformableNode: a node that gestures move, with its
// transformation controllers; tapping it selects it.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseTransformableNode extends Node {
    private final TransformationSystem transformationSystem;
    private final List<BaseTransformationController<?>> controllers = new ArrayList<>();

    public BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
        setOnTapListener((hitTestResult, motionEvent) -> select());
    }

    public TransformationSystem getTransformationSystem() { return transformationSystem; }

    public void addTransformationController(BaseTransformationController<?> controller) {
        if (!controllers.contains(controller)) controllers.add(controller);
    }

    public void removeTransformationController(BaseTransformationController<?> controller) { controllers.remove(controller); }

    public boolean isTransforming() {
        for (BaseTransformationController<?> c : controllers) if (c.isTransforming()) return true;
        return false;
    }

    public boolean isSelected() { return transformationSystem.getSelectedNode() == this; }

    public boolean select() { return transformationSystem.selectNode(this); }

    /** The node, or one of its descendants, is the given one. */
    boolean isSelfOrAncestorOf(Node node) {
        for (Node n = node; n != null; n = n.getParent()) if (n == this) return true;
        return false;
    }
}
