/*
 * Room entity for the nomadFiles table, with one row per file identified by path and fileName.
 * Each row carries server and local modification times, a version string and an upload state. A
 * file may point to a shared link and to a metadata row, and deleting either parent does not
 * cascade to it.
 */
package net.bririvex.nomad.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "nomadFiles", foreignKeys = [
    ForeignKey(entity = SharedLink::class, parentColumns = ["id"], childColumns = ["sharedLinkId"], onDelete = ForeignKey.NO_ACTION),
    ForeignKey(entity = Metadata::class, parentColumns = ["id"], childColumns = ["metadataId"], onDelete = ForeignKey.NO_ACTION),
], indices = [(Index(value = ["sharedLinkId"]))]
)
data class NomadFile (
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id") val id: Long,
        @ColumnInfo(name = "ownerId") val ownerId: Long,
        @ColumnInfo(name = "fileName") val fileName: String,
        @ColumnInfo(name = "path") val path: String,
        @ColumnInfo(name = "serverModifiedDate") val serverModifiedDate: Long = 9223372036854775807L,
        @ColumnInfo(name = "localModifiedDate") val localModifiedDate: Long? = null,
        @ColumnInfo(name = "fileVersion") val version: String? = null,
        // Unuploaded states:
        // 0 - Uploaded
        // 1 - Not uploaded
        // 2 - Deleted in app
        @ColumnInfo(name = "isUnuploaded") val isUnuploaded: Int = 0,
        @ColumnInfo(name = "userId") val userId: Long,
        @ColumnInfo (name = "sharedLinkId") val sharedLinkId: Long? = null,
        @ColumnInfo(name = "metadataId") val metadataId: Long? = null,
        @ColumnInfo(name = "storageType") val storageType: String
)
