/*
 * Checks the remote-library store. storeSnapshot replaces a library row together with all its
 * books, the data survives a reopen, and deleteLibrary removes both the library and its books.
 */
package galvinix.desktop.data

import galvinix.app.share.store.RemoteBookEntity
import galvinix.app.share.store.RemoteLibraryEntity
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DesktopRemoteDatabaseTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only the revision varies, so equality with library(2) shows the second snapshot replaced the
     * first row.
     */
    private fun library(revision: Long) = RemoteLibraryEntity("lib", "Shelf", "127.0.0.1", 4711, "ab:cd", 5, revision)

    @Test
    fun `a snapshot is stored, replaced, kept across a reopen and deleted`() = runBlocking {
        val file = dir.resolve("sub/remote.db")
        DesktopRemoteDatabase.open(file).let { db ->
            val dao = db.remote()
            dao.storeSnapshot(library(1), listOf(RemoteBookEntity("lib", "a", "{}"), RemoteBookEntity("lib", "b", "{}")))
            // A second snapshot keeps book "a": the old books must go before the insert.
            dao.storeSnapshot(library(2), listOf(RemoteBookEntity("lib", "c", "{}"), RemoteBookEntity("lib", "a", "[]")))
            db.close()
        }
        DesktopRemoteDatabase.open(file).let { db ->
            val dao = db.remote()
            assertEquals(listOf(library(2)), dao.libraries())
            // Book b is gone and a holds its new JSON. The order c, a follows the second
            // snapshot's list.
            assertEquals(listOf("c" to "{}", "a" to "[]"), dao.books("lib").map { it.bookKey to it.json })
            dao.deleteLibrary("lib")
            assertNull(dao.library("lib"))
            // Deleting the library also removes its books.
            assertEquals(emptyList(), dao.books("lib"))
            db.close()
        }
    }
}
