/*
 * Implemented by notification payloads to return, as a string, the server event they belong to.
 */
package net.bririvex.nomad.notifications.data.base;

public interface Payload {

    String getServerEvent();

}
