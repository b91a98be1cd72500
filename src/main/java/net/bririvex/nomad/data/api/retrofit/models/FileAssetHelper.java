/*
 * Declares an empty public class with no fields or methods.
 */
package net.bririvex.nomad.data.api.retrofit.models;

public class FileAssetHelper {
}
