package net.bririvex.nomad.database

import android.content.Context

/** getInstance caches the database in a static field; each test starts from a closed, deleted one. */
fun resetNomadDatabase(context: Context) {
    val field = NomadDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as NomadDatabase?)?.close()
    field.set(null, null)
    context.deleteDatabase("Nomad")
}
