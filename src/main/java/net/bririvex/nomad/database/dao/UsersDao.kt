/*
 * Looks up, adds and updates rows of the users table by rowid, by username, or by an exact
 * username, email and fullName triple.
 */
package net.bririvex.nomad.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Single
import net.bririvex.nomad.database.entities.User

@Dao
interface UsersDao {
    /**
     * All three fields must match exactly, so a change to any of them makes the lookup fail.
     */
    @Query("SELECT rowid FROM users WHERE username = :username AND email = :email AND fullName = :fullName")
    fun getUserId(username: String, email: String, fullName: String): Single<Long>

    @Query("SELECT * FROM users WHERE rowid = :userId")
    fun getUserWithId(userId: Long): Single<User>

    @Query("SELECT * FROM users WHERE username = :username")
    fun getUserWithUsername(username: String): Single<User>

    @Insert
    fun addUser(user: User): Single<Long>

    /**
     * Room matches the row by primary key and emits how many rows were updated.
     */
    @Update
    fun updateUser(user: User): Single<Int>
}
