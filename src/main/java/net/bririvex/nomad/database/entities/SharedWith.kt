/*
 * Room entity for sharedWith, holding at most one row per file because fileId is the primary key.
 * Each row keeps the share date and the original and mount paths, and deleting the file does not
 * cascade to it.
 */
package net.bririvex.nomad.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(tableName = "sharedWith",
        primaryKeys = ["fileId"],
        foreignKeys = [ForeignKey(entity = NomadFile::class, parentColumns = ["id"], childColumns = ["fileId"], onDelete = ForeignKey.NO_ACTION)],
        indices = [Index(value = ["originalPath", "mountPath"])]
)
data class SharedWith(
        @ColumnInfo (name = "fileId") val fileId: Long,
        @ColumnInfo (name = "dateShared") val sharedDate: Long = Long.MAX_VALUE,
        @ColumnInfo (name = "mountPath") val mountPath: String? = null,
        @ColumnInfo (name = "originalPath") val originalPath: String? = null
)
