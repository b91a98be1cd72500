/*
 * Holds who shared an item and when; only owner is non-null.
 */
package net.bririvex.nomad.sharedwithme.data.model

import java.util.Date

data class SharedByData(val owner: String, val ownerEmail: String?, val ownerName: String?,
                        val sharedDate: Date?)
