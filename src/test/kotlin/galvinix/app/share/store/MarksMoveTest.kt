/*
 * Tests MarksMove, which moves progress and bookmarks from the separate remote-store database into
 * the library database. Rows are written into the remote store with raw SQL, the move runs twice,
 * and the repository and remote store are then read to check that each mark arrived once and the
 * remote progress is gone.
 */
package galvinix.app.share.store

import androidx.room.useWriterConnection
import androidx.room.execSQL
import galvinix.app.data.LibraryRepository
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopRemoteDatabase
import galvinix.desktop.data.DesktopSyncDb
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class MarksMoveTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the remote store's marks move into the library once`() = runBlocking {
        val db = DesktopDatabase.open(dir.resolve("library.db"))
        val remote = DesktopRemoteDatabase.open(dir.resolve("remote.db"))
        remote.useWriterConnection {
            // Raw SQL fills every column directly.
            it.execSQL("INSERT INTO remote_progress (library, bookKey, positionMs, updatedAt, speed, finished, lastPlayedAt, speedAt, equalizer, equalizerAt) VALUES ('l', 'book', 7000, 5, NULL, 0, NULL, 0, NULL, 0)")
            // The bookmark starts with an empty uid.
            it.execSQL("INSERT INTO remote_bookmarks (library, bookKey, positionMs, note, at, uid, noteAt, deviceId) VALUES ('l', 'book', 1, NULL, 1, '', 0, '')")
        }
        MarksMove.run(remote.remote(), DesktopSyncDb(db))
        // The second run must add nothing, which the single bookmark below confirms.
        MarksMove.run(remote.remote(), DesktopSyncDb(db))
        val repo = LibraryRepository(db.library())
        assertEquals(7000, repo.progressOnce("book")!!.positionMs)
        // The moved bookmark has been given a non-blank uid.
        assertTrue(repo.bookmarksOnce("book").single().uid.isNotBlank())
        // The remote store keeps no progress after the move.
        assertEquals(emptyList(), remote.remote().allProgressOnce())
        remote.close()
        db.close()
    }
}
