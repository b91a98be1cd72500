/*
 * Carries an optional shareable link between login states; null means none.
 */
package net.bririvex.nomad.login.mvi

data class Payload(
    val shareableLink: String? = null
) {
    companion object {
        val EMPTY = Payload()
    }
}
