/*
 * Defines a second, separate Room database for the Remote entity classes. It opens at a given path
 * with the bundled SQLite driver and the IO dispatcher, after creating parent directories. Unlike
 * DesktopDatabase, it registers no migrations.
 */
package galvinix.desktop.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import galvinix.app.share.store.RemoteBookEntity
import galvinix.app.share.store.RemoteBookmarkEntity
import galvinix.app.share.store.RemoteDao
import galvinix.app.share.store.RemoteLibraryEntity
import galvinix.app.share.store.RemoteOwnRatingEntity
import galvinix.app.share.store.RemoteProgressEntity
import galvinix.app.share.store.RemoteReadMarkEntity
import galvinix.app.share.store.RemoteStopEntity
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers

/**
 * This builder sets no migration or fallback, so a file stored at version 1 or 2 has no path to
 * version 3, and Room fails when it first opens such a file.
 */
@Database(
    entities = [
        RemoteLibraryEntity::class, RemoteBookEntity::class, RemoteProgressEntity::class,
        RemoteStopEntity::class, RemoteBookmarkEntity::class, RemoteReadMarkEntity::class,
        RemoteOwnRatingEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class DesktopRemoteDatabase : RoomDatabase() {
    abstract fun remote(): RemoteDao

    companion object {
        fun open(file: Path): DesktopRemoteDatabase {
            file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // Room uses the absolute path string as the database file location.
            return Room.databaseBuilder<DesktopRemoteDatabase>(name = file.toAbsolutePath().toString())
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .build()
        }
    }
}
