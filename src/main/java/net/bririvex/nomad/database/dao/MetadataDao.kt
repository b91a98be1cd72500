/*
 * Reads, inserts and deletes rows of the metadata table through Room, with each call returning an
 * RxJava Single. A single-row query that finds nothing makes the Single error instead of emitting.
 */
package net.bririvex.nomad.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Single
import net.bririvex.nomad.database.entities.Metadata

@Dao
interface MetadataDao {
    /**
     * Rows with a null thumbnailPath never match, since = against NULL is never true.
     */
    @Query("SELECT rowid FROM metadata WHERE thumbnailPath = :thumbnailLocalPath AND name = :fileName")
    fun getMetadataId(thumbnailLocalPath: String, fileName: String): Single<Long>

    @Query("SELECT * FROM metadata WHERE id = :id")
    fun getMetadata(id: Long): Single<Metadata>

    @Insert
    fun insertMetadata(metadata: Metadata): Single<Long>

    @Query ("DELETE FROM metadata WHERE thumbnailPath LIKE :directoryPath || '%'")
    /**
     * Emits the number of rows removed; any thumbnailPath that merely starts with directoryPath
     * counts.
     */
    fun deleteAllMetadataFromDirectory(directoryPath: String): Single<Int>

    @Query("DELETE FROM metadata WHERE rowid = :id")
    fun deleteMetadata(id: Long): Single<Int>
}
