/*
 * Inserts one relatedTo row linking a main file to a related file and emits the new row id.
 */
package net.bririvex.nomad.database.dao

import androidx.room.Dao
import androidx.room.Insert
import io.reactivex.Single
import net.bririvex.nomad.database.entities.RelatedTo

@Dao
interface RelatedToDao {
    @Insert
    fun insertRelatedTo(relatedTo: RelatedTo): Single<Long>
}
