/*
 * Immutable per-object metadata record (ids, class, layer, type, owner, instance name), compared
 * by value.
 */
package net.bririvex.ar.vgx

data class CustomData(val objectId: String,
                      val className: String,
                      val layerName: String,
                      val classId: Int,
                      val tdType: Int,
                      val owner: String,
                      val instanceName: String)
