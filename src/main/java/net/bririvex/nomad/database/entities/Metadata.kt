package net.bririvex.nomad.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Passing id 0 on insert generates a new id, which rowid aliases.
 */
@Entity(tableName = "metadata")
data class Metadata (
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id") val id: Long,
        @ColumnInfo (name = "thumbnailPath") val thumbnailPath: String? = null,
        @ColumnInfo (name = "name") val name: String
)
