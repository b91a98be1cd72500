/*
 * Room entity for relatedTo, pairing a main file id with a related file id; no foreign keys are
 * declared, so the database checks neither id.
 */
package net.bririvex.nomad.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "relatedTo")
data class RelatedTo(
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo (name = "id") val id: Long,
        @ColumnInfo (name = "relatedFileId") val relatedFileId: Long,
        @ColumnInfo (name = "mainFileId") val mainFileId: Long
)
