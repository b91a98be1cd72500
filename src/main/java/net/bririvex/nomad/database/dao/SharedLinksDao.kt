/*
 * Stores shared links per user in the sharedLinks table. It adds them, reads them back, records
 * when each was last scanned and deletes them. The unique (sharedLink, userId) index means each
 * lookup by link and user finds at most one row.
 */
package net.bririvex.nomad.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Single
import net.bririvex.nomad.database.entities.SharedLink

@Dao
interface SharedLinksDao {
    /**
     * A second insert of the same link and user breaks the unique index, and the Single errors.
     */
    @Insert
    fun addSharedLink(sharedLink: SharedLink): Single<Long>

    @Query("SELECT * FROM sharedLinks WHERE sharedLink = :link AND userId = :user")
    fun getSharedLink(link: String, user: String): Single<SharedLink>

    @Query("SELECT dateScanned FROM sharedLinks WHERE sharedLink = :link AND userId = :user")
    fun getSharedLinkDateScanned(link: String, user: String): Single<Long>

    /**
     * EXISTS always yields one row, so this emits false rather than erroring when the link is
     * absent.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM sharedLinks WHERE sharedLink = :link AND userId = :user)")
    fun sharedLinkIsAdded(link: String, user: String): Single<Boolean>

    @Query("UPDATE sharedLinks SET dateScanned = :dateScanned WHERE sharedLink = :link AND userId = :user")
    fun updateDateScanned(dateScanned: Long, link: String, user: String): Single<Int>

    @Query("SELECT * FROM sharedLinks WHERE userId = :user")
    fun getAllSharedLinksForUser(user: String): Single<List<SharedLink>>

    /**
     * The inner join drops links that have no files, and GROUP BY collapses the rest to one row
     * each.
     */
    @Query("SELECT sharedLinks.* FROM sharedLinks INNER JOIN nomadFiles ON nomadFiles.sharedLinkId = sharedLinks.rowid WHERE sharedLinks.userId = :user GROUP BY sharedLinks.rowid")
    fun getSharedLinksWithLocalFilesForUser(user: String): Single<List<SharedLink>>

    @Query("DELETE FROM sharedLinks WHERE rowid = :sharedLinkId")
    fun deleteSharedLink(sharedLinkId: Long): Single<Int>
}
