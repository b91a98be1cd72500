package net.bririvex.vgm;

/**
 * Told when the loaded file turns out to hold no 3D model to show.
 */
public interface OnNo3dModelListener
{
    void onNo3dModel();
}
