// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.TransformableNode: a transformable node that drags along
// planes, pinches to scale and twists to turn.
package com.google.ar.sceneform.ux;

public class TransformableNode extends BaseTransformableNode {
    private final TranslationController translationController;
    private final ScaleController scaleController;
    private final RotationController rotationController;

    public TransformableNode(TransformationSystem transformationSystem) {
        super(transformationSystem);
        translationController = new TranslationController(this, transformationSystem.getDragRecognizer());
        scaleController = new ScaleController(this, transformationSystem.getPinchRecognizer());
        rotationController = new RotationController(this, transformationSystem.getTwistRecognizer());
        addTransformationController(translationController);
        addTransformationController(scaleController);
        addTransformationController(rotationController);
    }

    public TranslationController getTranslationController() { return translationController; }

    public ScaleController getScaleController() { return scaleController; }

    public RotationController getRotationController() { return rotationController; }
}
