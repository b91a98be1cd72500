// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.BaseTransformationController: turns one kind of gesture on a
// transformable node (or its children) into a change of the node, while the node is active and the controller enabled.
package com.google.ar.sceneform.ux;

public abstract class BaseTransformationController<T extends BaseGesture<T>>
        implements BaseGestureRecognizer.OnGestureStartedListener<T>, BaseGesture.OnGestureEventListener<T> {
    private final BaseTransformableNode transformableNode;
    private final BaseGestureRecognizer<T> gestureRecognizer;
    private T activeGesture;
    private boolean enabled = true;

    public BaseTransformationController(BaseTransformableNode transformableNode, BaseGestureRecognizer<T> gestureRecognizer) {
        this.transformableNode = transformableNode;
        this.gestureRecognizer = gestureRecognizer;
        gestureRecognizer.addOnGestureStartedListener(this);
    }

    public BaseTransformableNode getTransformableNode() { return transformableNode; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isTransforming() { return activeGesture != null; }

    public T getActiveGesture() { return activeGesture; }

    @Override
    public void onGestureStarted(T gesture) {
        if (isTransforming() || !enabled || !transformableNode.isActive()) return;
        if (canStartTransformation(gesture)) {
            activeGesture = gesture;
            gesture.setGestureEventListener(this);
        }
    }

    @Override
    public void onUpdated(T gesture) { onContinueTransformation(gesture); }

    @Override
    public void onFinished(T gesture) {
        onEndTransformation(gesture);
        if (activeGesture == gesture) {
            activeGesture = null;
            gesture.setGestureEventListener(null);
        }
    }

    /** The gesture's target is this node or under it, and the node is (or becomes) selected. */
    protected boolean targetsNode(T gesture) {
        if (!transformableNode.isSelfOrAncestorOf(gesture.getTargetNode())) return false;
        return transformableNode.isSelected() || transformableNode.select();
    }

    protected abstract boolean canStartTransformation(T gesture);

    protected abstract void onContinueTransformation(T gesture);

    protected abstract void onEndTransformation(T gesture);
}
