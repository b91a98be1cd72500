/*
 * Room entity for the users table, whose id is generated by Room on insert and whose username must
 * be unique across all rows.
 */
package net.bririvex.nomad.database.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "users", indices = [Index(value = ["username"], unique = true)])
data class User(
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    val username: String?,
    val email: String? = null,
    val fullName: String? = null
)
