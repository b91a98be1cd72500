// Stand-in for Sceneform's com.google.ar.sceneform.Node: a node of the scene tree with a local transform (position,
// rotation, scale) under its parent, a world transform made from its parents', a renderable and light it holds as data,
// activation when it joins an enabled branch of a scene, lifecycle listeners and the per-frame update.
package com.google.ar.sceneform;

import android.view.MotionEvent;
import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Matrix;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Light;
import com.google.ar.sceneform.rendering.Renderable;
import java.util.ArrayList;
import java.util.List;

public class Node extends NodeParent {
    public interface LifecycleListener {
        void onActivated(Node node);

        void onUpdated(Node node, FrameTime frameTime);

        void onDeactivated(Node node);
    }

    public interface OnTouchListener {
        boolean onTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private String name = "Node";
    private NodeParent parentOrScene;
    private Scene scene;
    private final Vector3 localPosition = new Vector3();
    private final Quaternion localRotation = new Quaternion();
    private final Vector3 localScale = Vector3.one();
    private boolean enabled = true;
    private boolean active;
    private Renderable renderable;
    private Light light;
    private CollisionShape collisionShape;
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();
    private OnTouchListener onTouchListener;
    private OnTapListener onTapListener;

    public Node() {}

    public final String getName() { return name; }

    public final void setName(String name) { this.name = name; }

    // ----- tree -----

    /** The parent node, or null for a node at the top of the scene (or not in any tree). */
    public final Node getParent() { return parentOrScene instanceof Node ? (Node) parentOrScene : null; }

    final NodeParent getParentOrScene() { return parentOrScene; }

    public void setParent(NodeParent parent) {
        if (parent == parentOrScene) return;
        if (parent != null) {
            parent.addChild(this);
        } else {
            parentOrScene.removeChild(this);
        }
    }

    /** Called by NodeParent when this node is added to or removed from it. */
    final void attachedTo(NodeParent parent) {
        parentOrScene = parent;
        Scene newScene = parent instanceof Scene ? (Scene) parent : parent instanceof Node ? ((Node) parent).scene : null;
        setSceneRecursively(newScene);
        updateActiveStatusRecursively();
    }

    private void setSceneRecursively(Scene newScene) {
        scene = newScene;
        for (Node child : getChildren()) child.setSceneRecursively(newScene);
    }

    public final Scene getScene() { return scene; }

    public boolean isTopLevel() { return parentOrScene == null || parentOrScene instanceof Scene; }

    @Override
    public void callOnHierarchy(java.util.function.Consumer<Node> consumer) {
        consumer.accept(this);
        super.callOnHierarchy(consumer);
    }

    // ----- activation -----

    public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        updateActiveStatusRecursively();
    }

    /** Enabled, in a scene, and every parent active. */
    public final boolean isActive() { return active; }

    private boolean shouldBeActive() {
        if (!enabled || scene == null) return false;
        Node parent = getParent();
        return parent == null || parent.isActive();
    }

    private void updateActiveStatusRecursively() {
        boolean should = shouldBeActive();
        if (active != should) {
            active = should;
            if (should) {
                onActivate();
                for (LifecycleListener l : new ArrayList<>(lifecycleListeners)) l.onActivated(this);
            } else {
                onDeactivate();
                for (LifecycleListener l : new ArrayList<>(lifecycleListeners)) l.onDeactivated(this);
            }
        }
        for (Node child : getChildren()) child.updateActiveStatusRecursively();
    }

    public void onActivate() {}

    public void onDeactivate() {}

    public void onUpdate(FrameTime frameTime) {}

    public final void addLifecycleListener(LifecycleListener listener) {
        if (!lifecycleListeners.contains(listener)) lifecycleListeners.add(listener);
    }

    public final void removeLifecycleListener(LifecycleListener listener) { lifecycleListeners.remove(listener); }

    /** The scene's update loop: this node and then its children, when active. */
    final void dispatchUpdate(FrameTime frameTime) {
        if (!active) return;
        onUpdate(frameTime);
        for (LifecycleListener l : new ArrayList<>(lifecycleListeners)) l.onUpdated(this, frameTime);
        for (Node child : new ArrayList<>(getChildren())) child.dispatchUpdate(frameTime);
    }

    // ----- touch -----

    public void setOnTouchListener(OnTouchListener listener) { onTouchListener = listener; }

    public void setOnTapListener(OnTapListener listener) { onTapListener = listener; }

    public boolean onTouchEvent(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // Fires the tap on any ACTION_UP that reaches this node, with no check that the finger
        // stayed within touch slop of where it went down, which Sceneform's Node does check.
        if (onTapListener != null && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            onTapListener.onTap(hitTestResult, motionEvent);
            return true;
        }
        return false;
    }

    /** The touch listener, then onTouchEvent, then the parent, until one takes the event. */
    boolean dispatchTouchEvent(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (!active) return false;
        if (onTouchListener != null && onTouchListener.onTouch(hitTestResult, motionEvent)) return true;
        if (onTouchEvent(hitTestResult, motionEvent)) return true;
        Node parent = getParent();
        return parent != null && parent.dispatchTouchEvent(hitTestResult, motionEvent);
    }

    // ----- data held -----

    public Renderable getRenderable() { return renderable; }

    /**
     * Only stores the renderable (and setLight only stores the light); nothing here draws or
     * lights anything, unlike Sceneform, where an active node shows its renderable and light in
     * the scene.
     */
    public void setRenderable(Renderable renderable) { this.renderable = renderable; }

    public Light getLight() { return light; }

    public void setLight(Light light) { this.light = light; }

    /** The shape set on the node, else the renderable's bounding box. */
    public CollisionShape getCollisionShape() {
        if (collisionShape != null) return collisionShape;
        return renderable != null ? renderable.getCollisionShape() : null;
    }

    public void setCollisionShape(CollisionShape shape) { collisionShape = shape; }

    // ----- local transform -----

    public Vector3 getLocalPosition() { return new Vector3(localPosition); }

    public void setLocalPosition(Vector3 position) { localPosition.set(position); }

    public Quaternion getLocalRotation() { return new Quaternion(localRotation); }

    public void setLocalRotation(Quaternion rotation) { localRotation.set(rotation.normalized()); }

    public Vector3 getLocalScale() { return new Vector3(localScale); }

    public void setLocalScale(Vector3 scale) { localScale.set(scale); }

    // ----- world transform -----

    public Matrix getWorldModelMatrix() {
        Matrix local = new Matrix();
        local.makeTrs(localPosition, localRotation, localScale);
        Node parent = getParent();
        if (parent == null) return local;
        Matrix world = new Matrix();
        Matrix.multiply(parent.getWorldModelMatrix(), local, world);
        return world;
    }

    public Vector3 getWorldPosition() { return getWorldModelMatrix().extractTranslation(); }

    public void setWorldPosition(Vector3 position) {
        Node parent = getParent();
        setLocalPosition(parent == null ? position : parent.worldToLocalPoint(position));
    }

    public Quaternion getWorldRotation() {
        Node parent = getParent();
        return parent == null ? getLocalRotation() : Quaternion.multiply(parent.getWorldRotation(), localRotation).normalized();
    }

    public void setWorldRotation(Quaternion rotation) {
        Node parent = getParent();
        setLocalRotation(parent == null ? rotation : Quaternion.multiply(parent.getWorldRotation().inverted(), rotation));
    }

    public Vector3 getWorldScale() {
        Node parent = getParent();
        if (parent == null) return getLocalScale();
        Vector3 p = parent.getWorldScale();
        return new Vector3(p.x * localScale.x, p.y * localScale.y, p.z * localScale.z);
    }

    public void setWorldScale(Vector3 scale) {
        Node parent = getParent();
        if (parent == null) {
            setLocalScale(scale);
        } else {
            Vector3 p = parent.getWorldScale();
            setLocalScale(new Vector3(scale.x / p.x, scale.y / p.y, scale.z / p.z));
        }
    }

    public Vector3 localToWorldPoint(Vector3 point) { return getWorldModelMatrix().transformPoint(point); }

    public Vector3 worldToLocalPoint(Vector3 point) {
        Matrix inverse = new Matrix();
        if (!Matrix.invert(getWorldModelMatrix(), inverse)) return new Vector3(point);
        return inverse.transformPoint(point);
    }

    public Vector3 localToWorldDirection(Vector3 direction) { return Quaternion.rotateVector(getWorldRotation(), direction); }

    public Vector3 worldToLocalDirection(Vector3 direction) { return Quaternion.rotateVector(getWorldRotation().inverted(), direction); }

    public final Vector3 getForward() { return localToWorldDirection(Vector3.forward()); }

    public final Vector3 getBack() { return localToWorldDirection(Vector3.back()); }

    public final Vector3 getRight() { return localToWorldDirection(Vector3.right()); }

    public final Vector3 getLeft() { return localToWorldDirection(Vector3.left()); }

    public final Vector3 getUp() { return localToWorldDirection(Vector3.up()); }

    public final Vector3 getDown() { return localToWorldDirection(Vector3.down()); }

    /** Turns the node so that its forward (-Z) points along {@code lookDirection}, with +Y towards {@code upDirection}. */
    public final void setLookDirection(Vector3 lookDirection, Vector3 upDirection) {
        setWorldRotation(Quaternion.lookRotation(lookDirection, upDirection));
    }

    public final void setLookDirection(Vector3 lookDirection) {
        Vector3 up = Math.abs(Vector3.dot(lookDirection.normalized(), Vector3.up())) > 0.999f ? Vector3.forward() : Vector3.up();
        setLookDirection(lookDirection, up);
    }

    /** Distance along the world-space ray to this node's collision shape, or -1. */
    float rayDistance(Vector3 origin, Vector3 direction) {
        CollisionShape shape = getCollisionShape();
        if (shape == null) return -1f;
        Matrix inverse = new Matrix();
        Matrix world = getWorldModelMatrix();
        if (!Matrix.invert(world, inverse)) return -1f;
        Vector3 localOrigin = inverse.transformPoint(origin);
        Vector3 localDir = inverse.transformDirection(direction);
        float t = shape.rayIntersection(localOrigin, localDir);
        if (t < 0) return -1f;
        Vector3 worldPoint = world.transformPoint(Vector3.add(localOrigin, localDir.scaled(t)));
        return Vector3.subtract(worldPoint, origin).length();
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
