// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.TranslationController: dragging moves the node to where the
// finger's ray meets a found plane of an allowed type.
package com.google.ar.sceneform.ux;

import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;
import java.util.EnumSet;

public class TranslationController extends BaseTransformationController<DragGesture> {
    private EnumSet<Plane.Type> allowedPlaneTypes = EnumSet.allOf(Plane.Type.class);

    public TranslationController(BaseTransformableNode transformableNode, DragGestureRecognizer gestureRecognizer) {
        super(transformableNode, gestureRecognizer);
    }

    public EnumSet<Plane.Type> getAllowedPlaneTypes() { return allowedPlaneTypes; }

    public void setAllowedPlaneTypes(EnumSet<Plane.Type> allowedPlaneTypes) { this.allowedPlaneTypes = allowedPlaneTypes; }

    @Override
    protected boolean canStartTransformation(DragGesture gesture) { return targetsNode(gesture); }

    @Override
    protected void onContinueTransformation(DragGesture gesture) {
        Scene scene = getTransformableNode().getScene();
        if (scene == null || !(scene.getView() instanceof ArSceneView)) return;
        Frame frame = ((ArSceneView) scene.getView()).getArFrame();
        if (frame == null) return;
        Vector3 position = gesture.getPosition();
        for (HitResult hit : frame.hitTest(position.x, position.y)) {
            if (!(hit.getTrackable() instanceof Plane)) continue;
            Plane plane = (Plane) hit.getTrackable();
            Pose pose = hit.getHitPose();
            if (allowedPlaneTypes.contains(plane.getType()) && plane.isPoseInPolygon(pose)) {
                // The node jumps straight to the hit here; Sceneform UX eases it there over frames
                // and moves it under a new anchor when the drag ends.
                getTransformableNode().setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
                return;
            }
        }
    }

    @Override
    protected void onEndTransformation(DragGesture gesture) {}
}
