/*
 * Lets callers read a display name from any model that has one, such as a design layer.
 */
package net.bririvex.vwcommon.models;

public interface INamedData {
    String getName();
}
