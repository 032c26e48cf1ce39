// Stand-in for Sceneform (com.google.ar.sceneform): the root of the scene graph.
package com.google.ar.sceneform;

public class Scene extends NodeParent {

    private final Camera camera = new Camera();

    Scene() {
    }

    public Camera getCamera() {
        return camera;
    }
}
