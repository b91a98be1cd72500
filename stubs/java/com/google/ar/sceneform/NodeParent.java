// Stand-in for Sceneform's com.google.ar.sceneform.NodeParent: what holds child nodes (a node or the scene).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();

    public final List<Node> getChildren() { return Collections.unmodifiableList(children); }

    public final void addChild(Node child) {
        if (child == this) throw new IllegalArgumentException("A node can't be its own child");
        for (NodeParent p = this; p instanceof Node; p = ((Node) p).getParent()) {
            if (p == child) throw new IllegalArgumentException("A node can't be a child of its own child");
        }
        NodeParent old = child.getParentOrScene();
        if (old == this) return;
        if (old != null) old.removeChild(child);
        children.add(child);
        child.attachedTo(this);
    }

    public final void removeChild(Node child) {
        if (children.remove(child)) child.attachedTo(null);
    }

    /** Calls the consumer for every node under this one, depth first. */
    public void callOnHierarchy(java.util.function.Consumer<Node> consumer) {
        for (Node child : new ArrayList<>(children)) child.callOnHierarchy(consumer);
    }
}
