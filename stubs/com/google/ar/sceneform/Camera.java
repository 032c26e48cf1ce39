// Stand-in for Sceneform (com.google.ar.sceneform): the scene's camera node, following the ARCore camera.
package com.google.ar.sceneform;

public class Camera extends Node {

    Camera() {
    }
}
