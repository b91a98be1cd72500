// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable: what a node shows, as data: its submeshes'
// materials, its bounding box (the node's default collision shape) and its shadow flags. Nothing is drawn.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.Box;
import java.util.ArrayList;
import java.util.List;

public abstract class Renderable {
    private final List<Material> materials = new ArrayList<>();
    private final List<String> submeshNames = new ArrayList<>();
    private Box collisionShape;
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;

    protected Renderable() {}

    protected Renderable(Renderable other) {
        for (Material m : other.materials) materials.add(m);
        submeshNames.addAll(other.submeshNames);
        collisionShape = other.collisionShape == null ? null : other.collisionShape.makeCopy();
        shadowCaster = other.shadowCaster;
        shadowReceiver = other.shadowReceiver;
    }

    void addSubmesh(String name, Material material) {
        submeshNames.add(name);
        materials.add(material);
    }

    void setBounds(Box box) { collisionShape = box; }

    public int getSubmeshCount() { return materials.size(); }

    public String getSubmeshName(int index) { checkIndex(index); return submeshNames.get(index); }

    public Material getMaterial() { return getMaterial(0); }

    public Material getMaterial(int submeshIndex) { checkIndex(submeshIndex); return materials.get(submeshIndex); }

    public void setMaterial(Material material) { setMaterial(0, material); }

    public void setMaterial(int submeshIndex, Material material) {
        checkIndex(submeshIndex);
        materials.set(submeshIndex, material);
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= materials.size()) {
            throw new IllegalArgumentException("submeshIndex " + index + " is out of range (submeshes: " + materials.size() + ")");
        }
    }

    public boolean isShadowCaster() { return shadowCaster; }

    public void setShadowCaster(boolean castShadows) { shadowCaster = castShadows; }

    public boolean isShadowReceiver() { return shadowReceiver; }

    public void setShadowReceiver(boolean receiveShadows) { shadowReceiver = receiveShadows; }

    /**
     * These two take and return only a Box here, where Sceneform's Renderable accepts and gives
     * back any CollisionShape.
     */
    public Box getCollisionShape() { return collisionShape; }

    public void setCollisionShape(Box box) { collisionShape = box; }

    /** A copy sharing the materials until one of them is replaced on either. */
    public abstract Renderable makeCopy();
}
