// Stand-in for Sceneform (com.google.ar.sceneform): the view that shows an ARCore session and its scene.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class ArSceneView extends SurfaceView {

    private final Scene scene = new Scene();
    private Session session;
    private boolean resumed;
    private Frame currentFrame;

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public void resume() {
        if (session != null) {
            session.resume();
            resumed = true;
        }
    }

    public void pause() {
        if (session != null) {
            session.pause();
        }
        resumed = false;
    }

    public void destroy() {
        if (session != null) {
            session.close();
        }
        resumed = false;
    }

    /**
     * The latest frame, or null before the first one. While resumed each call takes a new frame
     * from the session and moves the scene camera to the ARCore camera's pose.
     */
    public Frame getArFrame() {
        if (resumed) {
            currentFrame = session.update();
            Pose pose = currentFrame.getCamera().getPose();
            float[] t = pose.getTranslation();
            float[] q = pose.getRotationQuaternion();
            scene.getCamera().setLocalPosition(new Vector3(t[0], t[1], t[2]));
            scene.getCamera().setLocalRotation(new Quaternion(q[0], q[1], q[2], q[3]));
        }
        return currentFrame;
    }

    public Scene getScene() {
        return scene;
    }
}
