// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.RotationController: twisting turns the node about its up axis.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class RotationController extends BaseTransformationController<TwistGesture> {
    private float rotationRateDegrees = 2.5f;

    public RotationController(BaseTransformableNode transformableNode, TwistGestureRecognizer gestureRecognizer) {
        super(transformableNode, gestureRecognizer);
    }

    public float getRotationRateDegrees() { return rotationRateDegrees; }

    public void setRotationRateDegrees(float rate) { rotationRateDegrees = rate; }

    @Override
    protected boolean canStartTransformation(TwistGesture gesture) { return getTransformableNode().isSelected(); }

    @Override
    protected void onContinueTransformation(TwistGesture gesture) {
        float degrees = -gesture.getDeltaRotationDegrees() * rotationRateDegrees;
        Quaternion turn = Quaternion.axisAngle(Vector3.up(), degrees);
        getTransformableNode().setLocalRotation(Quaternion.multiply(getTransformableNode().getLocalRotation(), turn));
    }

    @Override
    protected void onEndTransformation(TwistGesture gesture) {}
}
