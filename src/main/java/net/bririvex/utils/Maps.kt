/*
 * Removes, in place, every entry whose key starts with prefix.
 */
@file:JvmName("Maps")

package net.bririvex.utils

fun MutableMap<String, *>.removeKeysForPrefix(prefix: String) {
    val keysToRemove = keys.filter { it.startsWith(prefix) }
    keys.removeAll(keysToRemove)
}
