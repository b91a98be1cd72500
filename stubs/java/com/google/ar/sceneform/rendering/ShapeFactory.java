// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ShapeFactory: simple shapes as one-part models with
// their bounding box.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

public final class ShapeFactory {
    private ShapeFactory() {}

    /**
     * Only a bounding box and one empty submesh result, with no vertices; Sceneform builds the
     * shape's mesh.
     */
    public static ModelRenderable makeCube(Vector3 size, Vector3 center, Material material) {
        return ModelRenderable.fromShape(new Box(size, center), material);
    }

    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        return ModelRenderable.fromShape(new Box(new Vector3(2 * radius, 2 * radius, 2 * radius), center), material);
    }

    /** Upright (along Y). */
    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return ModelRenderable.fromShape(new Box(new Vector3(2 * radius, height, 2 * radius), center), material);
    }
}
