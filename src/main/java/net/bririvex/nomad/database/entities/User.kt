package net.bririvex.nomad.database.entities

/**
 * Only id is required; every other field may be null.
 */
data class User(
    val id: Long,
    val username: String?,
    val email: String? = null,
    val fullName: String? = null
)
