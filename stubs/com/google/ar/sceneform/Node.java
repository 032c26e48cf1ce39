// Stand-in for Sceneform (com.google.ar.sceneform): a node of the scene graph with a local transform.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {

    private NodeParent parent;
    private Vector3 localPosition = Vector3.zero();
    private Quaternion localRotation = new Quaternion(0f, 0f, 0f, 1f);
    private Renderable renderable;

    public Node() {
    }

    /** Moves the node under the given parent (a Node or the Scene); null takes it out of the graph. */
    public void setParent(NodeParent parent) {
        if (parent == this.parent) {
            return;
        }
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** The parent node, or null when the node hangs from the Scene or from nothing. */
    public final Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position.x, position.y, position.z);
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition.x, localPosition.y, localPosition.z);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation.x, localRotation.y, localRotation.z, localRotation.w);
    }

    public Vector3 getWorldPosition() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalPosition();
        }
        return Vector3.add(parentNode.getWorldPosition(),
                Quaternion.rotateVector(parentNode.getWorldRotation(), localPosition));
    }

    public Quaternion getWorldRotation() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalRotation();
        }
        return Quaternion.multiply(parentNode.getWorldRotation(), localRotation);
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }
}
