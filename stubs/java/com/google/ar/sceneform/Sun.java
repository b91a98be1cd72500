// Stand-in for Sceneform's com.google.ar.sceneform.Sun: the scene's directional light node.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Light;

public class Sun extends Node {
    Sun() {
        setName("Sun");
        setLight(Light.builder(Light.Type.DIRECTIONAL).setShadowCastingEnabled(true).build());
        setLocalRotation(Quaternion.rotationBetweenVectors(Vector3.forward(), new Vector3(0.7f, -1f, -0.8f)));
    }
}
