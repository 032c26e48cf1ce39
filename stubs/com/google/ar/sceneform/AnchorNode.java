// Stand-in for Sceneform (com.google.ar.sceneform): a node placed at an ARCore anchor's pose.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {

    private final Anchor anchor;

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
        // Anchors of the stand-in device never move, so the pose is taken once.
        Pose pose = anchor.getPose();
        float[] t = pose.getTranslation();
        float[] q = pose.getRotationQuaternion();
        setLocalPosition(new Vector3(t[0], t[1], t[2]));
        setLocalRotation(new Quaternion(q[0], q[1], q[2], q[3]));
    }

    public Anchor getAnchor() {
        return anchor;
    }
}
