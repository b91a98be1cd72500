// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.ScaleController: pinching scales the node between a minimum
// and maximum, overshooting by the elasticity while pinching and settling back inside when the pinch ends.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.math.MathHelper;
import com.google.ar.sceneform.math.Vector3;

public class ScaleController extends BaseTransformationController<PinchGesture> {
    private float minScale = 0.75f;
    private float maxScale = 1.75f;
    private float sensitivity = 0.75f;
    private float elasticity = 0.15f;
    private float currentScaleRatio;

    public ScaleController(BaseTransformableNode transformableNode, PinchGestureRecognizer gestureRecognizer) {
        super(transformableNode, gestureRecognizer);
    }

    public float getMinScale() { return minScale; }

    public void setMinScale(float minScale) { this.minScale = minScale; }

    public float getMaxScale() { return maxScale; }

    public void setMaxScale(float maxScale) { this.maxScale = maxScale; }

    public float getSensitivity() { return sensitivity; }

    public void setSensitivity(float sensitivity) { this.sensitivity = sensitivity; }

    public float getElasticity() { return elasticity; }

    public void setElasticity(float elasticity) { this.elasticity = elasticity; }

    private float range() { return maxScale - minScale; }

    @Override
    protected boolean canStartTransformation(PinchGesture gesture) {
        if (!getTransformableNode().isSelected()) return false;
        currentScaleRatio = range() > 0 ? (getTransformableNode().getLocalScale().x - minScale) / range() : 0f;
        return true;
    }

    @Override
    protected void onContinueTransformation(PinchGesture gesture) {
        currentScaleRatio += gesture.gapDeltaInches() * sensitivity;
        float ratio = MathHelper.clamp(currentScaleRatio, -elasticity, 1f + elasticity);
        float scale = minScale + ratio * range();
        getTransformableNode().setLocalScale(new Vector3(scale, scale, scale));
    }

    @Override
    protected void onEndTransformation(PinchGesture gesture) {
        // The scale snaps back inside the range at once when the pinch ends in this stub, whereas
        // Sceneform UX eases it back over later frames.
        float scale = MathHelper.clamp(getTransformableNode().getLocalScale().x, minScale, maxScale);
        getTransformableNode().setLocalScale(new Vector3(scale, scale, scale));
    }
}
