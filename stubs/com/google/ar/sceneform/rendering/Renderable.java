// Stand-in for Sceneform (com.google.ar.sceneform): base of what a Node draws.
package com.google.ar.sceneform.rendering;

public abstract class Renderable {

    Renderable() {
    }
}
