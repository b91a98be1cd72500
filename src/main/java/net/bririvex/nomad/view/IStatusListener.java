/*
 * Receives status messages as plain strings.
 */
package net.bririvex.nomad.view;

public interface IStatusListener
{
    void onStatus(String statusMessage);
}
