/*
 * User record in which email is always set, while full name and login may be null.
 */
package net.bririvex.nomad.shared.ui

data class UIUserModel(val email: String,
                       val fullName: String?,
                       val login: String?)
