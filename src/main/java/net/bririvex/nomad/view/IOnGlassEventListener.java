/*
 * Two callbacks: one for a glass move and one for a glass hide.
 */
package net.bririvex.nomad.view;

public interface IOnGlassEventListener
{
    void onGlassMove();

    void onGlassHide();
}
