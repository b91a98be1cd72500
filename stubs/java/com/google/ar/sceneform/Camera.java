// Stand-in for Sceneform's com.google.ar.sceneform.Camera: the scene's camera node (its pose is the viewer's) with
// near/far planes and a projection; turns screen points into rays. In an AR scene its pose follows the device camera.
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Matrix;
import com.google.ar.sceneform.math.Vector3;

public class Camera extends Node {
    private static final float VERTICAL_FOV_DEGREES = 60f;

    private final Scene owner;
    private float nearPlane = 0.01f;
    private float farPlane = 30f;
    private Matrix projectionMatrix;

    Camera(Scene owner) {
        this.owner = owner;
        setName("Camera");
    }

    public float getNearClipPlane() { return nearPlane; }

    public void setNearClipPlane(float near) { nearPlane = near; }

    public float getFarClipPlane() { return farPlane; }

    public void setFarClipPlane(float far) { farPlane = far; }

    public float getVerticalFovDegrees() { return VERTICAL_FOV_DEGREES; }

    /** The projection set on the camera, else a perspective one for the view's shape. */
    public Matrix getProjectionMatrix() {
        if (projectionMatrix != null) return new Matrix(projectionMatrix.data);
        Matrix m = new Matrix();
        android.opengl.Matrix.perspectiveM(m.data, 0, VERTICAL_FOV_DEGREES, aspect(), nearPlane, farPlane);
        return m;
    }

    public void setProjectionMatrix(Matrix matrix) { projectionMatrix = new Matrix(matrix.data); }

    public Matrix getViewMatrix() {
        Matrix view = new Matrix();
        Matrix.invert(getWorldModelMatrix(), view);
        return view;
    }

    private float aspect() {
        SceneView view = owner.getView();
        return view != null && view.getHeight() > 0 ? (float) view.getWidth() / view.getHeight() : 1f;
    }

    /** The ray from the viewer through a point of the view (pixels). */
    public Ray screenPointToRay(float x, float y) {
        SceneView view = owner.getView();
        float w = view != null && view.getWidth() > 0 ? view.getWidth() : 1f;
        float h = view != null && view.getHeight() > 0 ? view.getHeight() : 1f;
        float nx = 2f * x / w - 1f, ny = 1f - 2f * y / h;
        Matrix viewProjection = new Matrix();
        Matrix.multiply(getProjectionMatrix(), getViewMatrix(), viewProjection);
        Matrix inverse = new Matrix();
        Matrix.invert(viewProjection, inverse);
        Vector3 near = inverse.transformPoint(new Vector3(nx, ny, -1f));
        Vector3 far = inverse.transformPoint(new Vector3(nx, ny, 1f));
        return new Ray(near, Vector3.subtract(far, near));
    }

    /** Where a world point shows on the view, in pixels (z: depth, 0 near plane to 1 far plane). */
    public Vector3 worldToScreenPoint(Vector3 point) {
        Matrix viewProjection = new Matrix();
        Matrix.multiply(getProjectionMatrix(), getViewMatrix(), viewProjection);
        Vector3 ndc = viewProjection.transformPoint(point);
        SceneView view = owner.getView();
        float w = view != null ? view.getWidth() : 1f, h = view != null ? view.getHeight() : 1f;
        return new Vector3((ndc.x + 1f) / 2f * w, (1f - ndc.y) / 2f * h, (ndc.z + 1f) / 2f);
    }
}
