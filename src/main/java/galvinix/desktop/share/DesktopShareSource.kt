/*
 * Serves this computer's books to a sharing peer. It lists books from its own repository over the
 * database and hands out audio and cover files. Every path is resolved to its real location and
 * served only if it is a regular file under a library root, or, for covers, under the covers
 * folder; anything else gives null. A watcher on scope calls removed on each later change of the
 * book list until close cancels it.
 */
package galvinix.desktop.share

import galvinix.app.data.LibraryRepository
import galvinix.app.share.ShareAddress
import galvinix.app.share.ShareSource
import galvinix.app.share.SharedBook
import galvinix.desktop.DataDir
import galvinix.desktop.data.DesktopDatabase
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * This computer's library as shared [library] [name] at [place]: the books of the desktop
 * database, and only files that lie inside a library folder (covers also in the covers folder).
 * [removed] is called whenever the books change after the first read.
 */
class DesktopShareSource(
    db: DesktopDatabase,
    private val dirs: DataDir,
    val library: String,
    val place: ShareAddress,
    val name: String,
    removed: () -> Unit,
) : ShareSource {
    private val repo = LibraryRepository(db.library())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // drop(1) skips the list read at start, so only later changes call removed;
        // distinctUntilChanged skips a repeat of an equal list.
        scope.launch { repo.books().distinctUntilChanged().drop(1).collect { removed() } }
    }

    override suspend fun books(): List<SharedBook> = repo.booksWithFilesOnce().map(SharedBook::of)

    override suspend fun audio(key: String, index: Int): ShareSource.Served? {
        // An unknown key, or an index outside the ordered files, gives null.
        val file = repo.bookOnce(key)?.orderedFiles?.getOrNull(index) ?: return null
        return served(file.uri, roots())
    }

    override suspend fun cover(key: String): ShareSource.Served? {
        val uri = repo.bookOnce(key)?.book?.coverUri ?: return null
        return served(uri, roots() + listOfNotNull(real(dirs.covers)))
    }

    override fun close() = scope.cancel()

    /**
     * Roots are read anew on each request, and a root that no longer exists drops out.
     */
    private suspend fun roots(): List<Path> = repo.roots().first().mapNotNull { real(Path.of(URI(it.treeUri))) }

    /** The file at [uri] when it exists inside one of [folders]. */
    private fun served(uri: String, folders: List<Path>): ShareSource.Served? {
        // A malformed URI, a URI with no file system behind it, or a missing file all end as null
        // here; links are resolved before the folder check.
        val path = runCatching { real(Path.of(URI(uri))) }.getOrNull() ?: return null
        // Path.startsWith compares whole names, so /music/a2 is not inside /music/a.
        if (!Files.isRegularFile(path) || folders.none { path.startsWith(it) }) return null
        // The extension is matched in lowercase, so Book.MP3 gives audio/mpeg; no dot, or an
        // unknown extension, gives application/octet-stream.
        val type = TYPES[path.fileName.toString().substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
        return ShareSource.Served(FileSource(path), type)
    }

    private fun real(path: Path): Path? = runCatching { path.toRealPath() }.getOrNull()

    private companion object {
        val TYPES = mapOf(
            "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "m4b" to "audio/mp4", "mp4" to "audio/mp4", "aac" to "audio/aac",
            "ogg" to "audio/ogg", "opus" to "audio/ogg", "flac" to "audio/flac", "wav" to "audio/wav",
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
        )
    }
}
