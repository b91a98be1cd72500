// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.ArFragment: the plain AR fragment (horizontal planes).
package com.google.ar.sceneform.ux;

public class ArFragment extends BaseArFragment {
}
