/*
 * Single-method callback interface; implementers receive onDrawFinish with no arguments and return
 * nothing.
 */
package net.bririvex.nomad.data;

public interface IDrawListener
{
    void onDrawFinish();
}
