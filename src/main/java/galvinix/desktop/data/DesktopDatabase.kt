package galvinix.desktop.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.execSQL
import androidx.room.migration.Migration
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookNoteEntity
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.CoverEntity
import galvinix.app.data.DescriptionAttemptEntity
import galvinix.app.data.DescriptionChoiceEntity
import galvinix.app.data.DescriptionEntity
import galvinix.app.data.KeyMapEntity
import galvinix.app.data.LibraryDao
import galvinix.app.data.ListeningEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.ReceivedProgressEntity
import galvinix.app.data.RootEntity
import galvinix.app.data.StopEntity
import galvinix.app.data.SyncDeviceEntity
import galvinix.app.data.SyncTombstoneEntity
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers

/**
 * version must equal the end version of the last migration (15 to 16). Room compares it with the
 * version stored in the file to choose which migrations to run. With exportSchema = false, Room
 * writes no schema JSON during the build.
 */
@Database(
    entities = [
        RootEntity::class, BookEntity::class, AudioFileEntity::class, ProgressEntity::class,
        StopEntity::class, BookmarkEntity::class, ConfirmationEntity::class, ReadMarkEntity::class,
        CoverEntity::class, CoverChoiceEntity::class,
        DescriptionEntity::class, DescriptionChoiceEntity::class, DescriptionAttemptEntity::class,
        SyncTombstoneEntity::class, SyncDeviceEntity::class, KeyMapEntity::class, ReceivedProgressEntity::class,
        RatingEntity::class, OwnRatingEntity::class, ListeningEntity::class, BookNoteEntity::class,
    ],
    version = 16,
    exportSchema = false,
)
abstract class DesktopDatabase : RoomDatabase() {
    /**
     * Room generates this DAO's implementation, bound to this database instance.
     */
    abstract fun library(): LibraryDao

    /** Runs a statement on a writer connection. */
    suspend fun execute(sql: String) = useWriterConnection { it.execSQL(sql) }

    /** Runs a scalar query; 0 when it returns no row. */
    suspend fun count(sql: String): Long = useReaderConnection { c ->
        c.usePrepared(sql) { if (it.step()) it.getLong(0) else 0L }
    }

    companion object {
        /**
         * Each call builds a separate DesktopDatabase instance for the file.
         */
        fun open(file: Path): DesktopDatabase {
            // The parent is null only for a filesystem root, and then nothing is created.
            // createDirectories does nothing for directories that already exist.
            file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // The absolute path is the name, which Room on the JVM uses as the file location, so a
            // relative path resolves against the working directory. Dispatchers.IO runs suspend
            // DAO queries off the caller's thread. Room picks migrations by their start and end
            // versions, not list order, and since none starts below 8, a file stored at an earlier
            // version has no upgrade path.
            return Room.databaseBuilder<DesktopDatabase>(name = file.toAbsolutePath().toString())
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .addMigrations(
                    MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
                    MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
                    MIGRATION_14_15, MIGRATION_15_16,
                )
                .build()
        }

        /**
         * IF NOT EXISTS lets this run against a file that already has received_progress.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(connection: SQLiteConnection) = connection.execSQL(
                "CREATE TABLE IF NOT EXISTS `received_progress` (`bookKey` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))",
            )
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            // In ratings, average, source and pageUrl may be NULL, and every other column is
            // required.
            override fun migrate(connection: SQLiteConnection) = connection.execSQL(
                "CREATE TABLE IF NOT EXISTS `ratings` (`bookKey` TEXT NOT NULL, `average` REAL, `count` INTEGER NOT NULL, `source` TEXT, `pageUrl` TEXT, `title` TEXT NOT NULL, `authors` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))",
            )
        }

        /** Adds `foundTitle` to `ratings` unless it is already there. */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(connection: SQLiteConnection) {
                val has = connection.prepare(
                    "SELECT COUNT(*) FROM pragma_table_info('ratings') WHERE name = 'foundTitle'",
                ).use { it.step() && it.getLong(0) > 0L }
                // The column is nullable with no default, so existing rows get NULL.
                if (!has) connection.execSQL("ALTER TABLE `ratings` ADD COLUMN `foundTitle` TEXT")
            }
        }

        val MIGRATION_11_12 = object : Migration(11, 12) {
            // Keeps one stars value per bookKey.
            override fun migrate(connection: SQLiteConnection) = connection.execSQL(
                "CREATE TABLE IF NOT EXISTS `own_ratings` (`bookKey` TEXT NOT NULL, `stars` INTEGER NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))",
            )
        }

        /** Adds the equalizer columns to `progress` unless they already exist. */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(connection: SQLiteConnection) {
                // Counts how many of the two columns exist, and any match (1 or 2) skips both
                // ALTER statements.
                val has = connection.prepare(
                    "SELECT COUNT(*) FROM pragma_table_info('progress') WHERE name IN ('equalizer', 'equalizerAt')",
                ).use { it.step() && it.getLong(0) > 0L }
                if (!has) {
                    connection.execSQL("ALTER TABLE `progress` ADD COLUMN `equalizer` TEXT")
                    // SQLite rejects adding a NOT NULL column without a default, so existing rows
                    // get equalizerAt 0 and equalizer NULL.
                    connection.execSQL("ALTER TABLE `progress` ADD COLUMN `equalizerAt` INTEGER NOT NULL DEFAULT 0")
                }
            }
        }

        /** Adds `noteAt` and `deviceId` to `bookmarks` unless they already exist. */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(connection: SQLiteConnection) {
                // Same check as for progress: finding either column skips both additions.
                val has = connection.prepare(
                    "SELECT COUNT(*) FROM pragma_table_info('bookmarks') WHERE name IN ('noteAt', 'deviceId')",
                ).use { it.step() && it.getLong(0) > 0L }
                if (!has) {
                    connection.execSQL("ALTER TABLE `bookmarks` ADD COLUMN `noteAt` INTEGER NOT NULL DEFAULT 0")
                    // Existing bookmarks receive the declared defaults for both new columns.
                    connection.execSQL("ALTER TABLE `bookmarks` ADD COLUMN `deviceId` TEXT NOT NULL DEFAULT ''")
                }
            }
        }

        /** Listening time per device and day. */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            // The composite key (deviceId, day) keeps one ms total per device per day. This
            // migration is declared after 14_15, but Room orders migrations by version, not
            // declaration.
            override fun migrate(connection: SQLiteConnection) = connection.execSQL(
                "CREATE TABLE IF NOT EXISTS `listening_days` (`deviceId` TEXT NOT NULL, `day` TEXT NOT NULL, `ms` INTEGER NOT NULL, PRIMARY KEY(`deviceId`, `day`))",
            )
        }

        /** Creates the book-note tables. */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            // Runs each statement of BookNoteEntity.CREATE_ALL in list order on the migration
            // connection.
            override fun migrate(connection: SQLiteConnection) = BookNoteEntity.CREATE_ALL.forEach {
                connection.execSQL(it)
            }
        }
    }
}
