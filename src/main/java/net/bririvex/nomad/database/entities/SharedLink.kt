/*
 * Room entity for sharedLinks, with one row per link string and user, enforced by a unique index.
 * Each row keeps the time of the last scan and an optional size and preview reference.
 */
package net.bririvex.nomad.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "sharedLinks", indices = [Index(value = ["sharedLink", "userId"], unique = true)])
data class SharedLink(
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id") val id: Long,
        @ColumnInfo (name = "sharedLink", index = true) val sharedLink: String,
        @ColumnInfo (name = "userId") val userId: Long,
        @ColumnInfo (name = "dateScanned") val dateScanned: Long,
        @ColumnInfo (name = "type") val type: String,
        @ColumnInfo (name = "imagePreviewId") val metadataId: Long? = null,
        @ColumnInfo (name = "size") val size: Long? = null
)
