package net.bririvex.nomad.data.api.retrofit.models.shareinfo;

/**
 * Gson model of one entry of ShareInfo's "resources" list. ShareInfo reads no member of it.
 */
public class Resource {
}
