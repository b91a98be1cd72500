package net.bririvex.nomad.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Single
import net.bririvex.nomad.database.entities.SharedWith

@Dao
interface SharedWithDao {
    /**
     * fileId is the primary key, so there is at most one row, and none fails the Single.
     */
    @Query("SELECT dateShared FROM sharedWith WHERE fileId = :fileId")
    fun getSharedDateForFile(fileId: Long): Single<Long>

    /**
     * Only path is matched, as a LIKE pattern, so several files can qualify, and LIMIT 1 picks one in no fixed order.
     */
    @Query("SELECT sharedWith.* FROM sharedWith INNER JOIN nomadFiles ON nomadFiles.rowid = sharedWith.fileId WHERE nomadFiles.path LIKE :filePath AND nomadFiles.userId = :user LIMIT 1")
    fun getSharedWithForFile(filePath: String, user: String): Single<SharedWith>

    @Query("SELECT sharedWith.* FROM sharedWith INNER JOIN nomadFiles ON nomadFiles.rowid = sharedWith.fileId WHERE sharedWith.mountPath IS NOT NULL AND nomadFiles.userId = :user")
    fun getSharedWithForLocalMountedFilesForUser(user: String): Single<List<SharedWith>>

    @Insert
    fun addSharedWithFile(sharedWith: SharedWith): Single<Long>
}
