// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.TransformationSystem: the gesture recognizers (drag, pinch,
// twist and any added) fed with the scene's touches, and which transformable node is selected.
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;
import java.util.ArrayList;
import java.util.List;

public class TransformationSystem {
    private final GesturePointersUtility gesturePointersUtility;
    private final DragGestureRecognizer dragRecognizer;
    private final PinchGestureRecognizer pinchRecognizer;
    private final TwistGestureRecognizer twistRecognizer;
    private final List<BaseGestureRecognizer<?>> recognizers = new ArrayList<>();
    private SelectionVisualizer selectionVisualizer;
    private BaseTransformableNode selectedNode;

    public TransformationSystem(DisplayMetrics displayMetrics, SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
        gesturePointersUtility = new GesturePointersUtility(displayMetrics);
        dragRecognizer = new DragGestureRecognizer(gesturePointersUtility);
        pinchRecognizer = new PinchGestureRecognizer(gesturePointersUtility);
        twistRecognizer = new TwistGestureRecognizer(gesturePointersUtility);
        addGestureRecognizer(dragRecognizer);
        addGestureRecognizer(pinchRecognizer);
        addGestureRecognizer(twistRecognizer);
    }

    public GesturePointersUtility getGesturePointersUtility() { return gesturePointersUtility; }

    public DragGestureRecognizer getDragRecognizer() { return dragRecognizer; }

    public PinchGestureRecognizer getPinchRecognizer() { return pinchRecognizer; }

    public TwistGestureRecognizer getTwistRecognizer() { return twistRecognizer; }

    public void addGestureRecognizer(BaseGestureRecognizer<?> recognizer) {
        if (!recognizers.contains(recognizer)) recognizers.add(recognizer);
    }

    public SelectionVisualizer getSelectionVisualizer() { return selectionVisualizer; }

    /**
     * Only swaps the field; Sceneform also moves the selected node's visual from the old
     * visualizer to the new one.
     */
    public void setSelectionVisualizer(SelectionVisualizer visualizer) { selectionVisualizer = visualizer; }

    public BaseTransformableNode getSelectedNode() { return selectedNode; }

    /** Selects the node (null clears the selection); false if the selected node is busy being transformed. */
    public boolean selectNode(BaseTransformableNode node) {
        // Returns true here for the selected node even mid-transform; Sceneform first tries
        // deselecting it, so gives false then.
        if (selectedNode == node) return true;
        if (selectedNode != null && selectedNode.isTransforming()) return false;
        if (selectedNode != null) selectionVisualizer.removeSelectionVisual(selectedNode);
        selectedNode = node;
        if (node != null) selectionVisualizer.applySelectionVisual(node);
        return true;
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        for (BaseGestureRecognizer<?> r : new ArrayList<>(recognizers)) r.onTouch(hitTestResult, motionEvent);
    }
}
