/*
 * Tests the Room DAOs of NomadDatabase on a real SQLite database under Robolectric. Each test
 * seeds users, files, links, metadata and shared-with rows through the DAOs themselves, then reads
 * them back through the queries the app calls. JUnit builds a new instance per test, so the
 * database field below runs getInstance again each time. The @After reset closes and deletes the
 * file, so each test starts on empty tables. Inserts return row ids that later rows reference, so
 * a user must be added before any file or link that names it.
 */
package net.bririvex.nomad.database

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import net.bririvex.nomad.database.entities.Metadata
import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.database.entities.RelatedTo
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.nomad.database.entities.SharedWith
import net.bririvex.nomad.database.entities.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The DAOs on a fresh database from NomadDatabase.getInstance, with the patterns the callers pass. */
@RunWith(RobolectricTestRunner::class)
class NomadDatabaseDaoTest {

    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * Opened once per test instance; resetNomadDatabase after the test clears the cached instance
     * so this call builds a new database next time.
     */
    private val db = NomadDatabase.getInstance(context)

    @After
    fun closeDatabase() = resetNomadDatabase(context)

    /**
     * Id 0 lets Room generate the key, and blockingGet returns the new row id, which the tests
     * pass on as ownerId and userId. The full name is the upper-cased username, e.g. "alice" gives
     * "ALICE", which getUserId needs below.
     */
    private fun addUser(name: String) =
        db.usersDao.addUser(User(0, name, "$name@example.com", name.uppercase())).blockingGet()

    /**
     * The stored path keeps the file name at its end, e.g. "/storage/alice/plans/house.vwx" with
     * fileName "house.vwx". Owner and user are the same id, and a null sharedLinkId makes it a
     * plain local file.
     */
    private fun file(user: Long, path: String, sharedLinkId: Long? = null) =
        NomadFile(0, ownerId = user, fileName = path.substringAfterLast('/'), path = path,
            userId = user, sharedLinkId = sharedLinkId, storageType = "LOCAL")

    @Test
    fun aStoredFileIsFoundByItsDirectoryWithItsRelatedFileAndItsDatesAndVersionUpdate() {
        val alice = addUser("alice")
        val id = db.filesDao.insertFile(file(alice, "/storage/alice/plans/house.vwx")).blockingGet()
        val notes = db.filesDao.insertFile(file(alice, "/storage/alice/plans/notes.pdf")).blockingGet()
        // Notes becomes the related file of the house drawing, so getRelatedFiles(id) should
        // return exactly notes.
        db.relatedToDao.insertRelatedTo(RelatedTo(0, relatedFileId = notes, mainFileId = id)).blockingGet()

        // The lookup takes the full path plus the file name, the same pair the unique index
        // covers.
        assertEquals(id, db.filesDao.getFileId("/storage/alice/plans/house.vwx", "house.vwx").blockingGet())
        assertEquals(2, db.filesDao.getFilesFromDirectory("/storage/alice/plans").blockingGet().size)
        // subFoldersContainingFileType passes "<dir>/%<suffix>".
        assertEquals(listOf("house.vwx"),
            db.filesDao.getLocalFilesFromDirectory("/storage/alice/%.vwx").blockingGet().map { it.fileName })
        assertEquals(listOf(notes), db.filesDao.getRelatedFiles(id).blockingGet().map { it.id })

        // One row is updated. The two numbers go in as server date then local date, which the next
        // two reads confirm (5000 server, 4000 local).
        assertEquals(1, db.filesDao.updateLocalVersionForFile(id, 5000L, 4000L, "v2").blockingGet())
        assertEquals(5000L, db.filesDao.getServerLastModified("/storage/alice/plans/house.vwx", "house.vwx").blockingGet())
        assertEquals(4000L, db.filesDao.getFileLocalModifiedDate("/storage/alice/plans/house.vwx", "house.vwx").blockingGet())
        assertEquals("v2", db.filesDao.getFileVersion("/storage/alice/plans/house.vwx", "house.vwx").blockingGet())
    }

    @Test
    fun aUserIsAddedFoundAndTheUsernameStaysUnique() {
        val alice = addUser("alice")

        // The lookup needs username, email and full name together, matching what addUser stored.
        assertEquals(alice, db.usersDao.getUserId("alice", "alice@example.com", "ALICE").blockingGet())
        assertEquals("alice@example.com", db.usersDao.getUserWithUsername("alice").blockingGet().email)
        // Returns the count of updated rows. The new email is read back by id on the next line.
        assertEquals(1, db.usersDao.updateUser(User(alice, "alice", "new@example.com")).blockingGet())
        assertEquals("new@example.com", db.usersDao.getUserWithId(alice).blockingGet().email)
        // The username index is unique, so a second "alice" fails. ignoreElement().blockingGet()
        // on the resulting Completable hands back the error instead of throwing, so its type can
        // be checked.
        assertTrue(db.usersDao.addUser(User(0, "alice")).ignoreElement().blockingGet() is SQLiteConstraintException)
    }

    @Test
    fun sharedLinkFilesAreListedOneFolderLevelAtATimeAndHoldTheirLink() {
        val alice = addUser("alice")
        val previewId = db.metadataDao.insertMetadata(Metadata(0, "/thumbs/link.png", "site")).blockingGet()
        val link = "https://links.example/s/42"
        val linkId = db.sharedLinksDao.addSharedLink(
            SharedLink(0, link, alice, dateScanned = 100, type = "folder", metadataId = previewId)).blockingGet()
        db.filesDao.insertFile(file(alice, "/links/42/plan.vwx", linkId)).blockingGet()
        db.filesDao.insertFile(file(alice, "/links/42/sub/detail.vwx", linkId)).blockingGet()
        db.filesDao.insertFile(file(alice, "/links/42/own.vwx")).blockingGet()

        // Link lookups take the user id as a string. The same link under another id (alice + 1)
        // counts as not added.
        assertTrue(db.sharedLinksDao.sharedLinkIsAdded(link, "$alice").blockingGet())
        assertFalse(db.sharedLinksDao.sharedLinkIsAdded(link, "${alice + 1}").blockingGet())
        assertEquals(previewId, db.sharedLinksDao.getSharedLink(link, "$alice").blockingGet().metadataId)
        assertEquals(listOf(linkId), db.sharedLinksDao.getSharedLinksWithLocalFilesForUser("$alice").blockingGet().map { it.id })
        // getLocalFilesFromSharedLinkFolder in LocalFilesDataSource passes "<folder>%".
        assertEquals(listOf("plan.vwx"),
            db.filesDao.getLocalFilesFromSharedLinkFolder(link, "/links/42/%", "$alice").blockingGet().map { it.fileName })
        // Both files carrying linkId count here, the nested sub/detail.vwx included, unlike the
        // one-level folder query above.
        assertEquals(2, db.filesDao.getFilesWithSharedLinkIdForUser(linkId, "$alice").blockingGet().size)
        // The same folder pattern through the plain local-files query returns only own.vwx: files
        // carrying a shared link id are excluded.
        assertEquals(listOf("own.vwx"),
            db.filesDao.getLocalFilesFromDirectory("/links/42/%").blockingGet().map { it.fileName })

        // One row is updated. Link and user together pick the row, as in the other link queries.
        assertEquals(1, db.sharedLinksDao.updateDateScanned(200, link, "$alice").blockingGet())
        assertEquals(200L, db.sharedLinksDao.getSharedLinkDateScanned(link, "$alice").blockingGet())
        // The files still point at the link.
        assertTrue(db.sharedLinksDao.deleteSharedLink(linkId).ignoreElement().blockingGet() is SQLiteConstraintException)
    }

    @Test
    fun sharedWithMeFilesAreFoundByMountFolderAndKeepTheirSharedDate() {
        val alice = addUser("alice")
        val id = db.filesDao.insertFile(file(alice, "/shared/bob/site.vwx")).blockingGet()
        db.sharedWithDao.addSharedWithFile(SharedWith(id, 7000, "/mnt/bob", "/bob/site.vwx")).blockingGet()

        // 7000 is the shared date stored with the file's row on the previous line.
        assertEquals(7000L, db.sharedWithDao.getSharedDateForFile(id).blockingGet())
        // The callers in LocalFilesDataSource pass "<path>%".
        assertEquals(listOf(id),
            db.filesDao.getLocalSharedWithMeFilesFromDirectory("$alice", "/mnt/bob%").blockingGet().map { it.id })
        // A LIKE pattern on the local path finds the shared-with row, which keeps the file's path
        // on the sharer's side ("/bob/site.vwx").
        assertEquals("/bob/site.vwx",
            db.sharedWithDao.getSharedWithForFile("/shared/bob/site%", "$alice").blockingGet().originalPath)
        // Found by its local folder pattern, while the mount folder "/mnt/bob" only matters for
        // the directory query above.
        assertEquals(listOf(id), db.filesDao.getLocalMountedFilesInFolder("/shared/%", "$alice").blockingGet().map { it.id })
        assertEquals(listOf(id), db.filesDao.getAllLocalSharedWithMeFiles("$alice").blockingGet().map { it.id })
    }
}
