/*
 * Defines the app's Room database: six entity tables, one DAO per table, one instance per process
 * built lazily by getInstance, and hand-written migrations that carry stored data from schema
 * version 7 up to 13. Every migration's SQL is built from the name constants in the companion, so
 * changing a constant changes which table or column each step reads and writes. Room applies the
 * registered migrations in order, from the version on disk up to 13, then checks the resulting
 * tables against the entities. Most steps rebuild a table in four statements: rename it aside,
 * create the new shape, copy the rows across, and drop the old copy.
 */
package net.bririvex.nomad.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.bririvex.nomad.database.dao.MetadataDao
import net.bririvex.nomad.database.dao.NomadFilesDao
import net.bririvex.nomad.database.dao.RelatedToDao
import net.bririvex.nomad.database.dao.SharedLinksDao
import net.bririvex.nomad.database.dao.SharedWithDao
import net.bririvex.nomad.database.dao.UsersDao
import net.bririvex.nomad.database.entities.Metadata
import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.database.entities.RelatedTo
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.nomad.database.entities.SharedWith
import net.bririvex.nomad.database.entities.User

/**
 * The version must equal the end of the last registered migration (12 to 13). Raising it without
 * adding a migration from 13 makes opening an existing database throw, because the builder below
 * sets no destructive fallback. exportSchema asks Room's annotation processor to write each
 * version's schema as JSON when the build supplies a schema location.
 */
@Database(
    entities = [User::class, NomadFile::class,Metadata::class, SharedLink::class,
        RelatedTo::class, SharedWith::class],
    version = 13,
    exportSchema = true,
    autoMigrations = []
)
/**
 * Room generates the concrete subclass and the DAO implementations behind these abstract
 * properties; getInstance below is how this file builds it.
 */
abstract class NomadDatabase : RoomDatabase() {

    /**
     * Each DAO property is implemented by the generated subclass and runs its queries on this
     * database's connection.
     */
    abstract val usersDao: UsersDao

    abstract val filesDao: NomadFilesDao

    abstract val sharedLinksDao: SharedLinksDao

    abstract val relatedToDao: RelatedToDao

    abstract val metadataDao: MetadataDao

    abstract val sharedWithDao: SharedWithDao

    companion object {
        /**
         * File name of the SQLite database in the app's databases directory. Changing it makes
         * Room open a new empty file rather than migrate the existing one.
         */
        private const val DATABASE_NAME = "Nomad"

        // Tables names
        const val TABLE_USERS = "users"
        /**
         * TABLE_FILES is renamed to nomadFiles by MIGRATION_12_13, so it names that table only as
         * it was in versions 11 and 12.
         */
        const val TABLE_FILES = "files"
        const val TABLE_SHARED_LINKS = "sharedLinks"
        const val TABLE_RELATED_TO = "relatedTo"
        const val TABLE_METADATA = "metadata"
        const val TABLE_SHARED_WITH = "sharedWith"

        //Old table names
        const val TABLE_UNUPLOADED = "unuploadedFiles"
        /**
         * Tables of versions up to 10. MIGRATION_10_11 reads all three and then drops them, so no
         * later migration refers to them.
         */
        const val TABLE_DOCUMENTS = "documents"
        const val TABLE_SHARED_DOCUMENTS = "sharedDocuments"

        // Columns names
        // Primary Keys
        const val COL_ID = "id"
        /**
         * In version 11, fileId and userId together form the primary key of sharedWith; from
         * version 12 on, fileId alone is its key.
         */
        const val COL_FILE_ID = "fileId"
        const val COL_USER_ID = "userId"

        // Old columns names
        const val COL_OWNER = "owner"

        const val COL_SIZE = "size"

        const val COL_USERNAME = "username"
        const val COL_OWNER_ID = "ownerId"
        const val COL_FILENAME = "fileName"
        const val COL_NAME = "name"
        const val COL_EMAIL = "email"
        const val COL_FULL_NAME = "fullName"
        const val COL_SHARED_DATE = "sharedDate"
        /**
         * A CHECK limits isUnuploaded to 0 or 1 through version 12, and to 0, 1 or 2 from version
         * 13.
         */
        const val COL_IS_UNUPLOADED = "isUnuploaded"
        const val COL_LOCAL_LAST_MODIFIED = "localModifiedDate"
        /**
         * serverModifiedDate and the shared-date columns default to 9223372036854775807, which is
         * Long.MAX_VALUE, the same value MIGRATION_7_8 writes with the Kotlin constant.
         */
        const val COL_SERVER_LAST_MODIFIED = "serverModifiedDate"
        const val COL_SHARED_LINK_ID = "sharedLinkId"
        const val COL_RELATED_FILE_ID = "relatedFileId"
        const val COL_MAIN_FILE_ID = "mainFileId"
        const val COL_TYPE = "type"
        const val COL_SHARED_LINK = "sharedLink"
        /**
         * docID is the key of documents and sharedDocuments. MIGRATION_10_11 copies it into
         * files.id and into sharedWith.fileId, so the two still match after that step.
         */
        const val COL_DOC_ID = "docID"
        const val COL_PATH = "path"
        const val COL_VERSION = "version"
        const val COL_OWNER_EMAIL = "ownerEmail"
        const val COL_OWNER_NAME = "ownerName"
        const val COL_SERVER_SHARED_DATE = "serverSharedDate"
        const val COL_DATE_SCANNED = "dateScanned"
        const val COL_THUMBNAIL_PATH = "thumbnailPath"
        /**
         * files has carried metadataId since version 12; in sharedLinks it is renamed to
         * imagePreviewId by MIGRATION_12_13.
         */
        const val COL_METADATA_ID = "metadataId"

        /**
         * storageType was added to files in version 12, with 'UNKNOWN' for every copied row.
         * mountPath and originalPath were added to sharedWith in version 13 and are NULL for every
         * carried-over row.
         */
        const val COL_STORAGE_TYPE = "storageType"
        const val COL_MOUNT_PATH = "mountPath"
        const val COL_ORIGINAL_PATH = "originalPath"

        // Version 13 names (the entities') where they differ from the names above
        const val TABLE_NOMAD_FILES = "nomadFiles"
        const val COL_FILE_VERSION = "fileVersion"
        const val COL_DATE_SHARED = "dateShared"
        const val COL_IMAGE_PREVIEW_ID = "imagePreviewId"

        /**
         * The one database object shared by all callers in the process; the shown code reads and
         * writes it only inside the synchronized getInstance.
         */
        private var instance: NomadDatabase? = null

        @Synchronized
        fun getInstance(context: Context): NomadDatabase {
            if (instance == null) {
                // Using the application context keeps the singleton from holding an Activity or
                // another short-lived context. build() does not open the file; Room opens it, and
                // runs any pending migrations, on the first query or transaction. A file older
                // than version 7 has no migration path here, so opening it throws instead of
                // recreating the database.
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    NomadDatabase::class.java, DATABASE_NAME
                ).addMigrations(
                    MIGRATION_7_8, MIGRATION_8_9,MIGRATION_9_10,MIGRATION_10_11,MIGRATION_11_12,
                    MIGRATION_12_13
                ).build()
            }

            // Non-null here because the branch above assigned it while the lock was held.
            return instance!!
        }

        /**
         * Existing rows get the column defaults: an empty ownerName, and the time of
         * LocalFilesDataSource.DEFAULT_SERVER_DATE (Long.MAX_VALUE) for serverSharedDate. Table
         * names here are literals, not the constants.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            // Room runs migrations inside the upgrade transaction, so if any statement in this
            // chain throws, the step rolls back and opening the database fails.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE sharedDocuments ADD COLUMN " +
                            "ownerName TEXT DEFAULT ''"
                )
                db.execSQL(
                    "ALTER TABLE sharedDocuments ADD COLUMN serverSharedDate " +
                            "LONG DEFAULT ${Long.MAX_VALUE}"
                )

                // IF EXISTS lets these drops succeed on databases where the two tables were never
                // created.
                db.execSQL("DROP TABLE IF EXISTS autoSyncFiles")
                db.execSQL("DROP TABLE IF EXISTS autoSyncFolders")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE cannot change a column's type or constraints, or replace a
                // table's column set in place. So the table is renamed aside, recreated in the new
                // shape, filled from the copy, and the copy is dropped. The later migrations
                // repeat this pattern.
                db.execSQL("ALTER TABLE $TABLE_UNUPLOADED RENAME TO ${TABLE_UNUPLOADED}_temp")
                db.execSQL(
                    "CREATE TABLE $TABLE_UNUPLOADED " +
                        "($COL_USERNAME TEXT NOT NULL, $COL_PATH TEXT NOT NULL)"
                )
                // The old fileName becomes path. For example, a row (username "u1", fileName
                // "report.pdf") is copied as (username "u1", path "report.pdf"); any other old
                // columns are discarded.
                db.execSQL(
                    "INSERT INTO $TABLE_UNUPLOADED ($COL_USERNAME, $COL_PATH) " +
                        "SELECT $COL_USERNAME , $COL_FILENAME FROM ${TABLE_UNUPLOADED}_temp"
                )
                db.execSQL("DROP TABLE ${TABLE_UNUPLOADED}_temp")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            // Rebuilds documents, sharedDocuments and unuploadedFiles in turn, each with the
            // rename, create, copy and drop pattern; only the columns named in each INSERT
            // survive.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE $TABLE_DOCUMENTS RENAME TO ${TABLE_DOCUMENTS}_temp"
                )
                // The copy keeps each docID by inserting it explicitly. Every old row needs
                // non-NULL username, path, fileName and serverModifiedDate: an explicit NULL is
                // not replaced by the column default and fails the NOT NULL constraint.
                db.execSQL(
                    "CREATE TABLE $TABLE_DOCUMENTS (" +
                            "$COL_DOC_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                            "$COL_USERNAME TEXT NOT NULL, " +
                            "$COL_PATH TEXT NOT NULL, " +
                            "$COL_FILENAME TEXT NOT NULL, " +
                            "$COL_SERVER_LAST_MODIFIED INTEGER NOT NULL " +
                                "DEFAULT 9223372036854775807, " +
                            "$COL_LOCAL_LAST_MODIFIED INTEGER, " +
                            "$COL_VERSION TEXT )"
                )
                db.execSQL(
                    "INSERT INTO $TABLE_DOCUMENTS ($COL_DOC_ID, $COL_USERNAME, $COL_PATH, " +
                        "$COL_FILENAME, $COL_SERVER_LAST_MODIFIED, $COL_LOCAL_LAST_MODIFIED, " +
                        "$COL_VERSION) SELECT $COL_DOC_ID, $COL_USERNAME, $COL_PATH, $COL_FILENAME," +
                        " $COL_SERVER_LAST_MODIFIED, $COL_LOCAL_LAST_MODIFIED, $COL_VERSION " +
                        "FROM ${TABLE_DOCUMENTS}_temp"
                )
                db.execSQL("DROP TABLE ${TABLE_DOCUMENTS}_temp")
                db.execSQL(
                    "ALTER TABLE $TABLE_SHARED_DOCUMENTS RENAME TO ${TABLE_SHARED_DOCUMENTS}_temp"
                )
                // Only docID and the three owner columns plus the shared date are copied; any
                // other columns of the old sharedDocuments table are not carried over.
                db.execSQL(
                    "CREATE TABLE $TABLE_SHARED_DOCUMENTS (" +
                            "$COL_DOC_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                            "$COL_OWNER TEXT, " +
                            "$COL_OWNER_EMAIL TEXT, " +
                            "$COL_OWNER_NAME TEXT, " +
                            "$COL_SERVER_SHARED_DATE INTEGER)"
                )
                db.execSQL(
                    "INSERT INTO $TABLE_SHARED_DOCUMENTS ($COL_DOC_ID, $COL_OWNER, " +
                        "$COL_OWNER_EMAIL, $COL_OWNER_NAME, $COL_SERVER_SHARED_DATE)" +
                        " SELECT $COL_DOC_ID, $COL_OWNER, $COL_OWNER_EMAIL, $COL_OWNER_NAME," +
                        " $COL_SERVER_SHARED_DATE FROM ${TABLE_SHARED_DOCUMENTS}_temp"
                )
                db.execSQL("DROP TABLE ${TABLE_SHARED_DOCUMENTS}_temp")
                db.execSQL("ALTER TABLE $TABLE_UNUPLOADED RENAME TO ${TABLE_UNUPLOADED}_temp")
                // path becomes the primary key, so two old rows with the same path make the INSERT
                // fail with a constraint error, which aborts the migration.
                db.execSQL(
                    "CREATE TABLE $TABLE_UNUPLOADED " +
                        "($COL_USERNAME TEXT NOT NULL, $COL_PATH TEXT NOT NULL PRIMARY KEY)"
                )

                db.execSQL(
                    "INSERT INTO $TABLE_UNUPLOADED ($COL_USERNAME, $COL_PATH) " +
                        "SELECT $COL_USERNAME, $COL_PATH FROM ${TABLE_UNUPLOADED}_temp"
                )
                db.execSQL("DROP TABLE ${TABLE_UNUPLOADED}_temp")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            // The order matters. users must exist before files looks up owner ids and sharedWith
            // joins on usernames, and the old tables are dropped only after all three steps have
            // read them.
            override fun migrate(database: SupportSQLiteDatabase) {
                createAndPopulateUsersTable(database)
                createAndPopulateFilesTable(database)
                createAndPopulateSharedWith(database)
                deleteOldTables(database)
            }

            // Each user gets a new autoincrement id; the unique index on username keeps at most
            // one row per non-NULL username.
            private fun createAndPopulateUsersTable(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE $TABLE_USERS " +
                            "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                            "$COL_USERNAME TEXT, " +
                            "$COL_EMAIL TEXT, " +
                            "$COL_FULL_NAME TEXT)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX " +
                            "index_${TABLE_USERS}_$COL_USERNAME ON $TABLE_USERS($COL_USERNAME)"
                )

                // GROUP BY owner yields one users row per owner. Email and full name come from one
                // of that owner's sharedDocuments rows.
                db.execSQL(
                    "INSERT INTO $TABLE_USERS ($COL_USERNAME, $COL_EMAIL, $COL_FULL_NAME) " +
                            "SELECT DISTINCT $COL_OWNER, $COL_OWNER_EMAIL, $COL_OWNER_NAME FROM $TABLE_SHARED_DOCUMENTS " +
                            "GROUP BY $COL_OWNER"
                )

                // The correlated COUNT = 0 test adds each document username not already inserted
                // from sharedDocuments. For example, with owner "u1" already present and document
                // usernames "u1" and "u2", only "u2" is added, with NULL email and full name.
                db.execSQL(
                    "INSERT INTO $TABLE_USERS ($COL_USERNAME) " +
                            "SELECT DISTINCT $COL_USERNAME AS currentUsername " +
                            "FROM $TABLE_DOCUMENTS WHERE (" +
                            "SELECT COUNT($COL_USERNAME) " +
                            "FROM $TABLE_USERS " +
                            "WHERE $COL_USERNAME = currentUsername) = 0"
                )
            }

            private fun createAndPopulateFilesTable(db: SupportSQLiteDatabase) {
                // ownerId starts at -1 until the UPDATE below fills it. isUnuploaded starts at 0
                // and is raised to 1 by the last statement of this method.
                db.execSQL(
                    "CREATE TABLE $TABLE_FILES " +
                            "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                            "$COL_OWNER_ID INTEGER NOT NULL DEFAULT -1, " +
                            "$COL_PATH TEXT NOT NULL, " +
                            "$COL_FILENAME TEXT NOT NULL, " +
                            "$COL_SERVER_LAST_MODIFIED INTEGER NOT NULL " +
                                "DEFAULT 9223372036854775807, " +
                            "$COL_LOCAL_LAST_MODIFIED INTEGER, " +
                            "$COL_VERSION TEXT, " +
                            "$COL_IS_UNUPLOADED INTEGER NOT NULL DEFAULT 0 CHECK ($COL_IS_UNUPLOADED IN (0,1)), " +
                            "$COL_SHARED_LINK TEXT, " +
                            "FOREIGN KEY ($COL_OWNER_ID) REFERENCES $TABLE_USERS ($COL_ID))"
                )
                // Unique on the pair (path, fileName): the same file name may appear in different
                // paths, but only once per path.
                db.execSQL(
                    "CREATE UNIQUE INDEX " +
                            "index_${TABLE_FILES}_${COL_PATH}_$COL_FILENAME ON $TABLE_FILES($COL_PATH, $COL_FILENAME)"
                )

                // files.id takes the old docID. GROUP BY path keeps one row per path, so documents
                // sharing a path collapse into a single file row whose values come from one of
                // them. For example, documents 4 and 9 both at "/a" yield one row.
                db.execSQL(
                    "INSERT INTO $TABLE_FILES ($COL_ID, $COL_PATH, $COL_FILENAME, " +
                            "$COL_SERVER_LAST_MODIFIED, $COL_LOCAL_LAST_MODIFIED, $COL_VERSION) " +
                            "SELECT $COL_DOC_ID, $COL_PATH, $COL_FILENAME, $COL_SERVER_LAST_MODIFIED, " +
                            "$COL_LOCAL_LAST_MODIFIED, $COL_VERSION FROM $TABLE_DOCUMENTS " +
                            "GROUP BY $COL_PATH"
                )

                // For each file, the subquery unions the owner of a matching sharedDocuments row
                // with the user named in the matching documents row, both matched by path. SQLite
                // assigns the first row of that result to ownerId.
                db.execSQL(
                    "UPDATE $TABLE_FILES " +
                            "SET $COL_OWNER_ID = " +
                            "(SELECT $TABLE_USERS.$COL_ID " +
                            "FROM $TABLE_DOCUMENTS " +
                            "JOIN $TABLE_SHARED_DOCUMENTS ON $TABLE_DOCUMENTS.$COL_DOC_ID = $TABLE_SHARED_DOCUMENTS.$COL_DOC_ID " +
                            "JOIN $TABLE_USERS ON $TABLE_USERS.$COL_USERNAME = $TABLE_SHARED_DOCUMENTS.$COL_OWNER " +
                            "WHERE $TABLE_FILES.$COL_PATH = $TABLE_DOCUMENTS.$COL_PATH " +
                            "UNION SELECT $TABLE_USERS.$COL_ID " +
                            "FROM $TABLE_USERS " +
                            "JOIN $TABLE_DOCUMENTS ON $TABLE_USERS.$COL_USERNAME = $TABLE_DOCUMENTS.$COL_USERNAME " +
                            "WHERE $TABLE_FILES.$COL_PATH = $TABLE_DOCUMENTS.$COL_PATH)"
                )

                // Marks as unuploaded every file whose path appears in unuploadedFiles; the match
                // uses path only, not fileName or user.
                db.execSQL(
                    "UPDATE $TABLE_FILES " +
                            "SET $COL_IS_UNUPLOADED = 1 " +
                            "WHERE EXISTS (SELECT 1 FROM $TABLE_UNUPLOADED " +
                            "WHERE $TABLE_UNUPLOADED.$COL_PATH = $TABLE_FILES.$COL_PATH)"
                )
            }

            private fun createAndPopulateSharedWith(db: SupportSQLiteDatabase) {
                // In version 11, sharedWith holds one row per file and user pair, with an unknown
                // share date defaulting to Long.MAX_VALUE.
                db.execSQL(
                    "CREATE TABLE $TABLE_SHARED_WITH " +
                            "($COL_FILE_ID INTEGER NOT NULL, " +
                            "$COL_USER_ID INTEGER NOT NULL, " +
                            "$COL_SHARED_DATE INTEGER NOT NULL DEFAULT 9223372036854775807, " +
                            "PRIMARY KEY ($COL_FILE_ID, $COL_USER_ID))"
                )
                // Each shared document contributes one row. fileId is its docID (equal to files.id
                // after the copy above), userId is the users row for the document's username, and
                // sharedDate is its serverSharedDate. Rows without a shared date are left out.
                db.execSQL(
                    "INSERT INTO $TABLE_SHARED_WITH ($COL_FILE_ID, $COL_USER_ID, $COL_SHARED_DATE) " +
                            "SELECT $TABLE_SHARED_DOCUMENTS.$COL_DOC_ID, $COL_ID, $COL_SERVER_SHARED_DATE " +
                            "FROM $TABLE_SHARED_DOCUMENTS " +
                            "JOIN $TABLE_DOCUMENTS " +
                            "ON $TABLE_SHARED_DOCUMENTS.$COL_DOC_ID = $TABLE_DOCUMENTS.$COL_DOC_ID " +
                            "JOIN $TABLE_USERS ON $TABLE_DOCUMENTS.$COL_USERNAME = $TABLE_USERS.$COL_USERNAME " +
                            "WHERE " +
                            "$COL_SERVER_SHARED_DATE IS NOT NULL " +
                            "AND $COL_SERVER_SHARED_DATE != \"\""
                )
            }

            private fun deleteOldTables(db: SupportSQLiteDatabase) {
                // These plain drops, without IF EXISTS, need all three tables to be present; the
                // earlier steps of this migration have just read each of them.
                db.execSQL("DROP TABLE $TABLE_DOCUMENTS")
                db.execSQL("DROP TABLE $TABLE_UNUPLOADED")
                db.execSQL("DROP TABLE $TABLE_SHARED_DOCUMENTS")
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each helper handles one table. files is rebuilt first, then sharedLinks,
                // relatedTo and metadata are created, and sharedWith is narrowed last.
                alterFilesTable(database)
                createSharedLinksTable(database)
                createRelatedToTable(database)
                createMetadataTable(database)
                alterSharedWithTable(database)
            }

            private fun alterFilesTable(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE $TABLE_FILES RENAME TO ${TABLE_FILES}_temp")
                db.execSQL("CREATE TABLE $TABLE_FILES " +
                        "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "$COL_OWNER_ID INTEGER NOT NULL, " +
                        "$COL_PATH TEXT NOT NULL, " +
                        "$COL_FILENAME TEXT NOT NULL, " +
                        "$COL_SERVER_LAST_MODIFIED INTEGER NOT NULL " +
                        "DEFAULT 9223372036854775807, " +
                        "$COL_LOCAL_LAST_MODIFIED INTEGER, " +
                        "$COL_VERSION TEXT, " +
                        "$COL_IS_UNUPLOADED INTEGER NOT NULL DEFAULT 0 " +
                        "CHECK ($COL_IS_UNUPLOADED IN (0,1)), " +
                        "$COL_USER_ID INTEGER NOT NULL, " +
                        "$COL_SHARED_LINK_ID INTEGER, " +
                        "$COL_METADATA_ID INTEGER, " +
                        "$COL_STORAGE_TYPE TEXT NOT NULL, " +
                        "FOREIGN KEY ($COL_OWNER_ID) REFERENCES $TABLE_USERS ($COL_ID) ON UPDATE CASCADE, " +
                        "FOREIGN KEY ($COL_USER_ID) REFERENCES $TABLE_USERS ($COL_ID) " +
                        "ON UPDATE CASCADE, " +
                        "FOREIGN KEY ($COL_METADATA_ID) REFERENCES $TABLE_METADATA ($COL_ID) " +
                        "ON DELETE CASCADE)")
                // The unique key now includes userId, so the same path and file name may appear
                // once for each user.
                db.execSQL("CREATE UNIQUE INDEX " +
                        "index_${TABLE_FILES}_${COL_PATH}_${COL_FILENAME}_$COL_USER_ID " +
                        "ON $TABLE_FILES($COL_PATH, $COL_FILENAME, $COL_USER_ID)")
                // userId is copied from ownerId, metadataId is set to -1 and storageType to
                // 'UNKNOWN' for every old row. The old sharedLink text is not copied, and
                // sharedLinkId stays NULL. For example, (id 5, ownerId 2) becomes (id 5, ownerId
                // 2, userId 2).
                db.execSQL("INSERT INTO $TABLE_FILES ($COL_ID, $COL_OWNER_ID, " +
                        "$COL_PATH, $COL_FILENAME, $COL_SERVER_LAST_MODIFIED," +
                        " $COL_LOCAL_LAST_MODIFIED, $COL_VERSION, $COL_IS_UNUPLOADED, " +
                        "$COL_USER_ID, $COL_METADATA_ID, $COL_STORAGE_TYPE) " +
                        "SELECT $COL_ID, $COL_OWNER_ID, $COL_PATH, $COL_FILENAME, " +
                        "$COL_SERVER_LAST_MODIFIED, $COL_LOCAL_LAST_MODIFIED, $COL_VERSION, " +
                        "$COL_IS_UNUPLOADED, $COL_OWNER_ID, -1, 'UNKNOWN' " +
                        "FROM ${TABLE_FILES}_temp")
                db.execSQL("DROP TABLE ${TABLE_FILES}_temp")
            }

            private fun createSharedLinksTable(db: SupportSQLiteDatabase) {
                // The unique index on (sharedLink, userId) allows at most one row for each link
                // and user.
                db.execSQL("CREATE TABLE $TABLE_SHARED_LINKS " +
                        "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "$COL_SHARED_LINK TEXT NOT NULL, " +
                        "$COL_USER_ID INTEGER NOT NULL, " +
                        "$COL_DATE_SCANNED INTEGER NOT NULL, " +
                        "$COL_TYPE TEXT NOT NULL, " +
                        "$COL_METADATA_ID INTEGER, " +
                        "$COL_SIZE INTEGER, " +
                        "FOREIGN KEY ($COL_METADATA_ID) REFERENCES $TABLE_METADATA ($COL_ID) ON DELETE CASCADE)")
                db.execSQL("CREATE UNIQUE INDEX " +
                        "index_${TABLE_SHARED_LINKS}_$COL_SHARED_LINK" +
                        "_$COL_USER_ID ON $TABLE_SHARED_LINKS($COL_SHARED_LINK, $COL_USER_ID)")
            }

            private fun createRelatedToTable(database: SupportSQLiteDatabase) {
                // Each row ties two file rows together. With foreign-key enforcement on, deleting
                // either file also deletes the row.
                database.execSQL("CREATE TABLE $TABLE_RELATED_TO " +
                        "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "$COL_RELATED_FILE_ID INTEGER NOT NULL, " +
                        "$COL_MAIN_FILE_ID INTEGER NOT NULL, " +
                        "FOREIGN KEY ($COL_MAIN_FILE_ID) REFERENCES $TABLE_FILES ($COL_ID) ON DELETE CASCADE, " +
                        "FOREIGN KEY ($COL_RELATED_FILE_ID) REFERENCES $TABLE_FILES ($COL_ID) ON DELETE CASCADE)")
            }

            private fun createMetadataTable(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE $TABLE_METADATA " +
                        "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "$COL_THUMBNAIL_PATH TEXT, " +
                        "$COL_NAME TEXT NOT NULL)")
                // thumbnailPath is unique here, so two metadata rows cannot share a thumbnail;
                // MIGRATION_12_13 drops this index by name.
                db.execSQL("CREATE UNIQUE INDEX " +
                        "index_${TABLE_METADATA}_$COL_THUMBNAIL_PATH " +
                        "ON $TABLE_METADATA($COL_THUMBNAIL_PATH)")
            }

            private fun alterSharedWithTable(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE $TABLE_SHARED_WITH RENAME TO ${TABLE_SHARED_WITH}_temp")
                // fileId becomes the sole primary key and the userId column is dropped, leaving
                // one share date per file.
                db.execSQL("CREATE TABLE $TABLE_SHARED_WITH " +
                        "($COL_FILE_ID INTEGER NOT NULL PRIMARY KEY, " +
                        "$COL_SHARED_DATE INTEGER NOT NULL DEFAULT 9223372036854775807)")
                db.execSQL("INSERT INTO $TABLE_SHARED_WITH ($COL_FILE_ID, $COL_SHARED_DATE) " +
                        "SELECT $COL_FILE_ID, $COL_SHARED_DATE FROM ${TABLE_SHARED_WITH}_temp")
                db.execSQL("DROP TABLE ${TABLE_SHARED_WITH}_temp")
            }
        }

        /**
         * Each alter step rebuilds a table into the schema of the entities: files becomes nomadFiles
         * (version as fileVersion), sharedWith gains mountPath and originalPath (sharedDate as
         * dateShared), and sharedLinks keeps metadataId as imagePreviewId. sharedLinks goes first:
         * renaming a table rewrites the foreign keys that point at it. The three deletes then
         * remove metadata, sharedWith rows and files that are not tied to a shared link.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                alterSharedLinkTable(database)
                alterSharedWithTable(database)
                alterFilesTable(database)
                alterRelatedToTable(database)
                // DROP INDEX without IF EXISTS needs the index that MIGRATION_11_12 created.
                // Removing it lets several metadata rows share one thumbnailPath.
                database.execSQL("DROP INDEX index_${TABLE_METADATA}_$COL_THUMBNAIL_PATH")
                // All three deletes keep only rows reachable from files with a non-NULL
                // sharedLinkId. Files go last because the other two subqueries read nomadFiles.
                deleteNonSharedLinkMetadata(database)
                deleteNonSharedLinkSharedWith(database)
                deleteNonSharedLinkFiles(database)
            }

            private fun alterSharedWithTable(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE $TABLE_SHARED_WITH RENAME TO shared_with_temp")
                // The foreign key may name nomadFiles before alterFilesTable creates it, because
                // SQLite looks up a foreign key's parent table only when rows are checked, not at
                // CREATE TABLE.
                db.execSQL("CREATE TABLE $TABLE_SHARED_WITH" +
                        " ($COL_FILE_ID INTEGER NOT NULL PRIMARY KEY, " +
                        "$COL_DATE_SHARED INTEGER NOT NULL " +
                        "DEFAULT 9223372036854775807, " +
                        "$COL_MOUNT_PATH TEXT DEFAULT NULL, " +
                        "$COL_ORIGINAL_PATH TEXT DEFAULT NULL, " +
                        "FOREIGN KEY ($COL_FILE_ID) REFERENCES $TABLE_NOMAD_FILES ($COL_ID))")
                db.execSQL("CREATE INDEX index_${TABLE_SHARED_WITH}_${COL_ORIGINAL_PATH}_$COL_MOUNT_PATH " +
                        "ON $TABLE_SHARED_WITH($COL_ORIGINAL_PATH, $COL_MOUNT_PATH)")
                // Only fileId and the date are copied; mountPath and originalPath take their NULL
                // default for every carried-over row.
                db.execSQL("INSERT INTO $TABLE_SHARED_WITH "+
                        "($COL_FILE_ID, $COL_DATE_SHARED) " +
                        "SELECT $COL_FILE_ID, $COL_SHARED_DATE " +
                        "FROM shared_with_temp")
                db.execSQL("DROP TABLE shared_with_temp")
            }

            private fun alterFilesTable(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE $TABLE_FILES RENAME TO ${TABLE_FILES}_temp")
                // The new table is created while the old one sits as files_temp. The old unique
                // (path, fileName, userId) index goes with files_temp and is not recreated, and
                // the CHECK now also admits isUnuploaded = 2.
                db.execSQL("CREATE TABLE $TABLE_NOMAD_FILES " +
                        "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "$COL_OWNER_ID INTEGER NOT NULL, " +
                        "$COL_FILENAME TEXT NOT NULL, " +
                        "$COL_PATH TEXT NOT NULL, " +
                        "$COL_SERVER_LAST_MODIFIED INTEGER NOT NULL " +
                                    "DEFAULT 9223372036854775807, " +
                        "$COL_LOCAL_LAST_MODIFIED INTEGER DEFAULT NULL, " +
                        "$COL_FILE_VERSION TEXT DEFAULT NULL, " +
                        "$COL_IS_UNUPLOADED INTEGER NOT NULL DEFAULT 0 " +
                                    "CHECK ($COL_IS_UNUPLOADED IN (0,1,2)), " +
                        "$COL_USER_ID INTEGER NOT NULL, " +
                        "$COL_SHARED_LINK_ID INTEGER DEFAULT NULL, " +
                        "$COL_METADATA_ID INTEGER DEFAULT NULL, " +
                        "$COL_STORAGE_TYPE TEXT NOT NULL, " +
                        "FOREIGN KEY ($COL_SHARED_LINK_ID) REFERENCES $TABLE_SHARED_LINKS ($COL_ID), " +
                        "FOREIGN KEY ($COL_METADATA_ID) REFERENCES $TABLE_METADATA ($COL_ID))")
                db.execSQL("CREATE INDEX index_${TABLE_NOMAD_FILES}_$COL_SHARED_LINK_ID " +
                        "ON $TABLE_NOMAD_FILES($COL_SHARED_LINK_ID)")

                // Columns are named on both sides, so the new table's different column order does
                // not matter. The old version value lands in fileVersion; for example, version "3"
                // becomes fileVersion "3".
                db.execSQL("INSERT INTO $TABLE_NOMAD_FILES " +
                        "($COL_ID, $COL_OWNER_ID, $COL_PATH, $COL_FILENAME, " +
                        "$COL_SERVER_LAST_MODIFIED, $COL_LOCAL_LAST_MODIFIED, " +
                        "$COL_FILE_VERSION, $COL_IS_UNUPLOADED, $COL_USER_ID, $COL_SHARED_LINK_ID, " +
                        "$COL_METADATA_ID, $COL_STORAGE_TYPE) " +
                        "SELECT $COL_ID, $COL_OWNER_ID, $COL_PATH, $COL_FILENAME, " +
                        "$COL_SERVER_LAST_MODIFIED, $COL_LOCAL_LAST_MODIFIED, $COL_VERSION, " +
                        "$COL_IS_UNUPLOADED, $COL_USER_ID, $COL_SHARED_LINK_ID, $COL_METADATA_ID, " +
                        "$COL_STORAGE_TYPE FROM ${TABLE_FILES}_temp")
                db.execSQL("DROP TABLE ${TABLE_FILES}_temp")
            }

            private fun alterRelatedToTable(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE $TABLE_RELATED_TO RENAME TO ${TABLE_RELATED_TO}_temp")
                // Ids and both file references are copied unchanged; the ON DELETE CASCADE foreign
                // keys of version 12 are not recreated.
                db.execSQL("CREATE TABLE $TABLE_RELATED_TO " +
                        "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "$COL_RELATED_FILE_ID INTEGER NOT NULL, " +
                        "$COL_MAIN_FILE_ID INTEGER NOT NULL)")
                db.execSQL("INSERT INTO $TABLE_RELATED_TO " +
                        "($COL_ID, $COL_RELATED_FILE_ID, $COL_MAIN_FILE_ID) " +
                        "SELECT $COL_ID, $COL_RELATED_FILE_ID, $COL_MAIN_FILE_ID " +
                        "FROM ${TABLE_RELATED_TO}_temp")
                db.execSQL("DROP TABLE ${TABLE_RELATED_TO}_temp")
            }

            private fun alterSharedLinkTable(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE $TABLE_SHARED_LINKS RENAME TO sharedLink_temp")
                // Old metadataId values are kept under imagePreviewId, and the version 12 foreign
                // key to metadata, with its cascade, is not recreated.
                db.execSQL("CREATE TABLE $TABLE_SHARED_LINKS " +
                        "($COL_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "$COL_SHARED_LINK TEXT NOT NULL, " +
                        "$COL_USER_ID INTEGER NOT NULL, " +
                        "$COL_DATE_SCANNED INTEGER NOT NULL, " +
                        "$COL_TYPE TEXT NOT NULL, " +
                        "$COL_IMAGE_PREVIEW_ID INTEGER DEFAULT NULL, " +
                        "$COL_SIZE INTEGER DEFAULT NULL)")
                db.execSQL("INSERT INTO $TABLE_SHARED_LINKS ($COL_ID, " +
                        "$COL_SHARED_LINK, $COL_USER_ID, $COL_DATE_SCANNED, " +
                        "$COL_TYPE, $COL_IMAGE_PREVIEW_ID, $COL_SIZE) " +
                        "SELECT $COL_ID, $COL_SHARED_LINK, $COL_USER_ID, " +
                        "$COL_DATE_SCANNED, $COL_TYPE, $COL_METADATA_ID, $COL_SIZE " +
                        "FROM sharedLink_temp")
                // The old index goes with the old table, so its name is free again.
                db.execSQL("DROP TABLE sharedLink_temp")
                db.execSQL("CREATE UNIQUE INDEX " +
                        "index_${TABLE_SHARED_LINKS}_${COL_SHARED_LINK}_${COL_USER_ID} " +
                        "ON $TABLE_SHARED_LINKS($COL_SHARED_LINK, $COL_USER_ID)")
                // A second, non-unique index on sharedLink alone, beside the unique one on
                // (sharedLink, userId).
                db.execSQL("CREATE INDEX index_${TABLE_SHARED_LINKS}_$COL_SHARED_LINK " +
                        "ON $TABLE_SHARED_LINKS($COL_SHARED_LINK)")
            }

            private fun deleteNonSharedLinkSharedWith(database: SupportSQLiteDatabase) {
                // delete takes the WHERE clause without the keyword, and null bind arguments
                // because the clause has no placeholders. For example, if only file 7 has a shared
                // link, every sharedWith row except fileId 7 is removed.
                database.delete(
                    TABLE_SHARED_WITH,
                    "$COL_FILE_ID NOT IN (SELECT $COL_ID FROM $TABLE_NOMAD_FILES " +
                            "WHERE $COL_SHARED_LINK_ID IS NOT NULL)",
                    null)
            }

            private fun deleteNonSharedLinkMetadata(database: SupportSQLiteDatabase) {
                // The IS NOT NULL filter is needed because a NULL in its list makes NOT IN yield
                // NULL for every id, and then nothing would be deleted. For example, shared-link
                // files with metadataId 3 and NULL keep metadata row 3 and delete the rest.
                database.delete(
                    TABLE_METADATA,
                    "$COL_ID NOT IN (SELECT $COL_METADATA_ID FROM $TABLE_NOMAD_FILES " +
                            "WHERE $COL_SHARED_LINK_ID IS NOT NULL " +
                            "AND $COL_METADATA_ID IS NOT NULL)",
                    null)
            }

            // Removes every file row with a NULL sharedLinkId. Their sharedWith rows were removed
            // just before; relatedTo rows stay, as that table has no foreign keys.
            private fun deleteNonSharedLinkFiles(database: SupportSQLiteDatabase) {
                // Rows whose sharedLinkId is set are kept even when that id has no row in
                // sharedLinks.
                database.delete(
                    TABLE_NOMAD_FILES,
                    "$COL_SHARED_LINK_ID IS NULL",
                    null)
            }
        }
    }
}
