/*
 * Queries and updates the nomadFiles table, alone or joined with sharedLinks, sharedWith and
 * relatedTo, to find files by path, user, shared link or relation and to track their version and
 * upload state. Paths are matched either exactly or with SQL LIKE, where a trailing '%' selects a
 * whole subtree. The mark and update methods move isUnuploaded between 0, 1 and 2. One-row Single
 * lookups error when nothing matches, so an optional lookup must handle that error.
 */
package net.bririvex.nomad.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Maybe
import io.reactivex.Single
import net.bririvex.nomad.database.entities.NomadFile

@Dao
interface NomadFilesDao {
    @Query("SELECT rowid FROM nomadFiles WHERE path = :path AND fileName = :fileName")
    fun getFileId(path: String, fileName: String): Single<Long>

    /**
     * Matches path alone, so when several files share it Room takes the first row the query
     * yields.
     */
    @Query("SELECT * FROM nomadFiles WHERE path = :path")
    fun getFile(path: String): Single<NomadFile>

    @Query("SELECT * FROM nomadFiles WHERE path = :path AND fileName = :fileName")
    fun getFile(path: String, fileName: String): Single<NomadFile>

    /**
     * Prefix match: "/a/b" selects "/a/b/c.txt" but also "/a/bc", including files tied to shared
     * links.
     */
    @Query("SELECT * FROM nomadFiles WHERE path LIKE :directoryPath || '%'")
    fun getFilesFromDirectory(directoryPath: String): Single<List<NomadFile>>

    @Query("SELECT * FROM nomadFiles WHERE rowid = :id")
    fun getFileById(id: Long): Single<NomadFile>

    /**
     * directoryPath is a LIKE pattern, as the callers pass it ('%' matches any run of characters).
     * Files tied to a shared link are excluded.
     */
    @Query("SELECT * FROM nomadFiles WHERE path LIKE :directoryPath " +
            "AND sharedLinkId IS NULL")
    fun getLocalFilesFromDirectory(directoryPath: String): Single<List<NomadFile>>

    /**
     * Keeps only direct children: with folderPath "/docs/%", "/docs/a.txt" passes, while
     * "/docs/sub/a.txt" also matches "/docs/%%/%" and is dropped.
     */
    @Query("SELECT nomadFiles.* FROM sharedLinks INNER JOIN nomadFiles ON nomadFiles.sharedLinkId = sharedLinks.rowid WHERE sharedLinks.sharedLink = :sharedLink " +
            "AND sharedLinks.userId = :user AND nomadFiles.path LIKE :folderPath AND nomadFiles.path NOT LIKE (:folderPath || '%/%')")
    fun getLocalFilesFromSharedLinkFolder(sharedLink: String, folderPath: String, user: String): Single<List<NomadFile>>

    /**
     * Filters on userId, not ownerId, and ignores sharedLinkId.
     */
    @Query("SELECT * FROM nomadFiles WHERE userId = :user AND path LIKE :folderPath")
    fun getLocalMountedFilesInFolder(folderPath: String, user: String): Single<List<NomadFile>>

    @Query("SELECT fileVersion FROM nomadFiles WHERE path = :path AND fileName = :fileName")
    fun getFileVersion(path: String, fileName: String): Single<String>

    @Query("SELECT serverModifiedDate FROM nomadFiles WHERE path = :path AND fileName = :fileName")
    fun getServerLastModified(path: String, fileName: String): Single<Long>

    @Query("SELECT localModifiedDate FROM nomadFiles WHERE path = :path AND fileName = :fileName")
    fun getFileLocalModifiedDate(path: String, fileName: String): Single<Long>

    @Query("UPDATE nomadFiles" +
            " SET localModifiedDate = :localModifiedDate, serverModifiedDate = :serverModifiedDate, fileVersion = :version" +
            " WHERE rowid = :fileId")
    /**
     * Emits the number of rows changed, so 0 means no row had this id.
     */
    fun updateLocalVersionForFile(fileId: Long,
                                  serverModifiedDate: Long,
                                  localModifiedDate: Long,
                                  version: String): Single<Int>

    @Query("UPDATE nomadFiles" +
            " SET localModifiedDate = :localModifiedDate, serverModifiedDate = :serverModifiedDate, fileVersion = :version" +
            " WHERE path = :path AND fileName = :fileName")
    /**
     * Same update keyed by path and fileName; every row with that pair is changed.
     */
    fun updateLocalVersionForFile(path: String,
                                  fileName: String,
                                  serverModifiedDate: Long,
                                  localModifiedDate: Long,
                                  version: String): Single<Int>

    /**
     * Only rows of this ownerId in state 1 go to 0; rows in state 2 keep their state.
     */
    @Query("UPDATE nomadFiles SET isUnuploaded = 0 WHERE isUnuploaded = 1 AND ownerId = :user")
    fun markAllFilesUploadedForUser(user: String): Single<Int>

    @Query("UPDATE nomadFiles SET isUnuploaded = 0 WHERE path = :path AND fileName = :fileName")
    fun markFileAsUploaded(path: String, fileName: String): Single<Int>

    @Query("UPDATE nomadFiles SET isUnuploaded = 1 WHERE path = :path AND fileName = :fileName")
    fun markFileAsUnuploaded(path: String, fileName: String): Single<Int>

    /**
     * Moves uploaded rows (state 0) with a negative serverModifiedDate to state 2; rows left at
     * the default Long.MAX_VALUE never qualify.
     */
    @Query("UPDATE nomadFiles SET isUnuploaded = 2 WHERE ownerId = :user AND serverModifiedDate < 0 AND isUnuploaded = 0")
    fun updateLocallyDeletedFilesForUser(user: String): Single<Int>

    @Query("SELECT * FROM nomadFiles WHERE ownerId = :user AND isUnuploaded = 1")
    fun getAllUnuploadedFilesForUser(user: String): Single<List<NomadFile>>

    /**
     * An id of 0 lets SQLite assign the id, which the Single then emits.
     */
    @Insert
    fun insertFile(nomadFile: NomadFile): Single<Long>

    @Query("DELETE FROM nomadFiles WHERE rowid = :fileId")
    fun deleteFileWithId(fileId: Long): Single<Int>

    /**
     * Emits the count of rows removed, using the same prefix rule as getFilesFromDirectory.
     */
    @Query("DELETE FROM nomadFiles WHERE path LIKE :directoryPath || '%'")
    fun deleteAllFilesFromDirectory(directoryPath: String): Single<Int>

    @Query("SELECT nomadFiles.* FROM sharedWith INNER JOIN nomadFiles ON nomadFiles.rowid = sharedWith.fileId WHERE nomadFiles.userId = :user")
    fun getAllLocalSharedWithMeFiles(user: String): Single<List<NomadFile>>
    
    /**
     * The pattern is tested against the mount path recorded in sharedWith, not against the file's
     * own path.
     */
    @Query("SELECT nomadFiles.* FROM sharedWith INNER JOIN nomadFiles ON nomadFiles.rowid = sharedWith.fileId WHERE sharedWith.mountPath LIKE :directoryPath AND nomadFiles.userId = :user")
    fun getLocalSharedWithMeFilesFromDirectory(user: String, directoryPath: String): Single<List<NomadFile>>

    /**
     * Follows relatedTo from mainFileId to each relatedFileId, in that direction only.
     */
    @Query("SELECT nomadFiles.* FROM relatedTo INNER JOIN nomadFiles ON nomadFiles.rowid = relatedTo.relatedFileId WHERE relatedTo.mainFileId = :fileId")
    fun getRelatedFiles(fileId: Long): Maybe<List<NomadFile>>

    @Query("SELECT nomadFiles.* FROM sharedLinks INNER JOIN nomadFiles ON sharedLinks.rowid = nomadFiles.sharedLinkId WHERE sharedLinks.rowid = :sharedLinkId AND sharedLinks.userId = :user")
    fun getFilesWithSharedLinkIdForUser(sharedLinkId: Long, user: String): Single<List<NomadFile>>

    /**
     * Adds an exact path test to the join used by getFilesWithSharedLinkIdForUser.
     */
    @Query("SELECT nomadFiles.* FROM sharedLinks INNER JOIN nomadFiles ON sharedLinks.rowid = nomadFiles.sharedLinkId WHERE sharedLinks.rowid = :sharedLinkId AND sharedLinks.userId = :user AND nomadFiles.path = :path")
    fun getFileWithSharedLinkIdForUser(sharedLinkId: Long, user: String, path: String): Single<NomadFile>

    /**
     * Without ORDER BY, LIMIT 1 returns whichever file of the link SQLite reads first.
     */
    @Query("SELECT nomadFiles.* FROM sharedLinks INNER JOIN nomadFiles ON sharedLinks.rowid = nomadFiles.sharedLinkId WHERE sharedLinks.rowid = :sharedLinkId AND sharedLinks.userId = :user LIMIT 1")
    fun getFileWithSharedLinkIdForUser(sharedLinkId: Long, user: String): Single<NomadFile>
}
