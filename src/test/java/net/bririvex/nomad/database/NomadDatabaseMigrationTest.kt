/*
 * Tests the upgrade path of NomadDatabase. Each test writes an old-version database file with
 * plain SQLite statements under the name Room opens ("Nomad") and stamps its version. Opening it
 * through getInstance makes Room migrate from that version to the current one. Assertions then
 * read rows back through the current DAOs: which rows survived with their values, which were
 * dropped, and which tables remain.
 */
package net.bririvex.nomad.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Old databases are written by hand with the tables the migrations imply for that version, then
 * opened through NomadDatabase.getInstance: Room runs the chain of migrations and checks the
 * result against the entities (a mismatch throws on open).
 */
@RunWith(RobolectricTestRunner::class)
class NomadDatabaseMigrationTest {

    private val context = RuntimeEnvironment.getApplication() as Context

    /**
     * Also reset before each test, so neither a cached instance nor an earlier database file gets
     * in the way of the hand-written one.
     */
    @Before
    @After
    fun closeDatabase() = resetNomadDatabase(context)

    /**
     * Writes the file at the same path Room opens. Setting the SQLite user version is what makes
     * Room treat it as that old version and run the migrations from there.
     */
    private fun writeOldDatabase(version: Int, vararg statements: String) {
        val file = context.getDatabasePath("Nomad")
        // The databases directory may not exist yet when no database has been created in this run.
        file.parentFile!!.mkdirs()
        // use closes the raw connection before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            statements.forEach { db.execSQL(it) }
            db.version = version
        }
    }

    /**
     * Room opens the file lazily. Asking for the writable database forces the open, and with it
     * the migrations and the schema check, before sqlite_master is listed.
     */
    private fun openAndListTables(): Set<String> {
        val db = NomadDatabase.getInstance(context)
        db.openHelper.writableDatabase.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
            return generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
    }

    @Test
    fun version12KeepsSharedLinkFilesWithTheirValuesAndDropsTheRest() {
        // Version 12 data: file 1 is a shared-link file with metadata 1, file 2 a local file with
        // metadata 2, and file 3 a shared-link file pointing at link 2, which has no row, and
        // carrying no metadata.
        writeOldDatabase(12,
            "CREATE TABLE users (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, username TEXT, email TEXT, fullName TEXT)",
            "CREATE UNIQUE INDEX index_users_username ON users(username)",
            "CREATE TABLE files (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ownerId INTEGER NOT NULL, " +
                "path TEXT NOT NULL, fileName TEXT NOT NULL, serverModifiedDate INTEGER NOT NULL DEFAULT 9223372036854775807, " +
                "localModifiedDate INTEGER, version TEXT, isUnuploaded INTEGER NOT NULL DEFAULT 0 CHECK (isUnuploaded IN (0,1)), " +
                "userId INTEGER NOT NULL, sharedLinkId INTEGER, metadataId INTEGER, storageType TEXT NOT NULL, " +
                "FOREIGN KEY (ownerId) REFERENCES users (id) ON UPDATE CASCADE, " +
                "FOREIGN KEY (userId) REFERENCES users (id) ON UPDATE CASCADE, " +
                "FOREIGN KEY (metadataId) REFERENCES metadata (id) ON DELETE CASCADE)",
            "CREATE UNIQUE INDEX index_files_path_fileName_userId ON files(path, fileName, userId)",
            "CREATE TABLE sharedLinks (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, sharedLink TEXT NOT NULL, " +
                "userId INTEGER NOT NULL, dateScanned INTEGER NOT NULL, type TEXT NOT NULL, metadataId INTEGER, size INTEGER, " +
                "FOREIGN KEY (metadataId) REFERENCES metadata (id) ON DELETE CASCADE)",
            "CREATE UNIQUE INDEX index_sharedLinks_sharedLink_userId ON sharedLinks(sharedLink, userId)",
            "CREATE TABLE relatedTo (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, relatedFileId INTEGER NOT NULL, " +
                "mainFileId INTEGER NOT NULL, FOREIGN KEY (mainFileId) REFERENCES files (id) ON DELETE CASCADE, " +
                "FOREIGN KEY (relatedFileId) REFERENCES files (id) ON DELETE CASCADE)",
            "CREATE TABLE metadata (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, thumbnailPath TEXT, name TEXT NOT NULL)",
            "CREATE UNIQUE INDEX index_metadata_thumbnailPath ON metadata(thumbnailPath)",
            "CREATE TABLE sharedWith (fileId INTEGER NOT NULL PRIMARY KEY, sharedDate INTEGER NOT NULL DEFAULT 9223372036854775807)",
            "INSERT INTO users VALUES (1, 'alice', 'alice@example.com', 'Alice A'), (2, 'bob', 'bob@example.com', 'Bob B')",
            "INSERT INTO metadata VALUES (1, '/thumbs/plan.png', 'plan.vwx'), (2, '/thumbs/notes.png', 'notes.pdf')",
            "INSERT INTO sharedLinks VALUES (1, 'https://links.example/s/1', 1, 1000, 'file', 1, 2048)",
            "INSERT INTO files VALUES (1, 2, '/links/1/plan.vwx', 'plan.vwx', -1, 2000, 'v7', 0, 1, 1, 1, 'SHARED_LINK'), " +
                "(2, 1, '/local/notes.pdf', 'notes.pdf', 4000, 2500, 'v2', 1, 1, NULL, 2, 'LOCAL'), " +
                // A shared-link file without metadata must not keep other files' metadata.
                "(3, 1, '/links/2/readme.txt', 'readme.txt', -1, 2000, 'v1', 0, 1, 2, NULL, 'SHARED_LINK')",
            "INSERT INTO sharedWith VALUES (1, 6000), (2, 5000)",
            "INSERT INTO relatedTo VALUES (1, 2, 1)"
        )

        val tables = openAndListTables()
        val db = NomadDatabase.getInstance(context)

        // A table name ending in "_temp" would mean a migration left its copy table behind. The
        // table list is the failure message.
        assertFalse(tables.toString(), tables.any { it.endsWith("_temp") })
        // single() also checks that file 1 is the only one left for link 1 and user "1".
        val kept = db.filesDao.getFilesWithSharedLinkIdForUser(1, "1").blockingGet().single()
        assertEquals("/links/1/plan.vwx", kept.path)
        assertEquals("v7", db.filesDao.getFileVersion("/links/1/plan.vwx", "plan.vwx").blockingGet())
        // The owner (2) differs from the user (1), so this shows the two columns were not swapped
        // or merged.
        assertEquals(2L, kept.ownerId)
        assertEquals(1L, kept.metadataId)
        assertEquals("SHARED_LINK", kept.storageType)
        // The shared-with row of the kept file keeps its date.
        assertEquals(6000L, db.sharedWithDao.getSharedDateForFile(1).blockingGet())
        assertEquals(1L, db.sharedLinksDao.getSharedLink("https://links.example/s/1", "1").blockingGet().metadataId)
        assertEquals("plan.vwx", db.metadataDao.getMetadata(1).blockingGet().name)
        // notes.pdf had no shared link, so it is gone.
        assertTrue(db.filesDao.getFilesFromDirectory("/local/").blockingGet().isEmpty())
        // A missing row makes the Single fail. onErrorComplete turns that into an empty Maybe, and
        // blockingGet gives null, so metadata 2 left with the file that used it.
        assertTrue(db.metadataDao.getMetadata(2).toMaybe().onErrorComplete().blockingGet() == null)
        // Users are carried over even when, like bob, they only own files.
        assertEquals("bob", db.usersDao.getUserWithId(2).blockingGet().username)
        // State 2 (deleted in app) can be written to a migrated table as well.
        assertEquals(1, db.filesDao.updateLocallyDeletedFilesForUser("2").blockingGet())
    }

    @Test
    fun version7RunsTheWholeChainIntoUsersAndDropsFilesWithoutSharedLink() {
        // Version 7 predates the users table: usernames live on documents, and sharers on
        // sharedDocuments, keyed by document id.
        writeOldDatabase(7,
            "CREATE TABLE documents (docID INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, path TEXT, " +
                "fileName TEXT, serverModifiedDate INTEGER, localModifiedDate INTEGER, version TEXT)",
            "CREATE TABLE sharedDocuments (docID INTEGER PRIMARY KEY, owner TEXT, ownerEmail TEXT)",
            "CREATE TABLE unuploadedFiles (username TEXT, fileName TEXT)",
            "CREATE TABLE autoSyncFiles (path TEXT)",
            "INSERT INTO documents VALUES (1, 'alice', '/alice/plan.vwx', 'plan.vwx', 1000, 900, 'v1'), " +
                "(2, 'alice', '/alice/shared/notes.pdf', 'notes.pdf', 2000, NULL, 'v3')",
            "INSERT INTO sharedDocuments VALUES (2, 'carol', 'carol@example.com')",
            "INSERT INTO unuploadedFiles VALUES ('alice', '/alice/plan.vwx')"
        )

        val tables = openAndListTables()
        val db = NomadDatabase.getInstance(context)

        // Only the six current tables remain once SQLite's, Android's and Room's bookkeeping
        // tables are filtered out. documents, sharedDocuments, unuploadedFiles and autoSyncFiles
        // are all gone.
        assertEquals(setOf("users", "nomadFiles", "metadata", "sharedLinks", "relatedTo", "sharedWith"),
            tables.filter { it != "android_metadata" && !it.startsWith("sqlite_") && it != "room_master_table" }.toSet())
        // carol exists only as the owner in sharedDocuments, yet becomes a user with that row's
        // email.
        val carol = db.usersDao.getUserWithUsername("carol").blockingGet()
        assertEquals("carol@example.com", carol.email)
        // Full name comes out as an empty string, not null.
        assertEquals("", carol.fullName)
        // alice exists as a user, from the documents rows, but without an email.
        assertEquals(null, db.usersDao.getUserWithUsername("alice").blockingGet().email)
        // Neither of alice's documents had a shared link, so none survive, including the one
        // shared by carol.
        assertTrue(db.filesDao.getFilesFromDirectory("/alice").blockingGet().isEmpty())
    }
}
