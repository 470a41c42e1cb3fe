package galvinix.desktop

import galvinix.app.covers.CoverStore
import galvinix.app.covers.FileArt
import galvinix.app.data.Identification
import galvinix.app.data.LibraryRepository
import galvinix.app.data.SnapshotMapper
import galvinix.app.scan.DetectionWiring
import galvinix.app.scan.DiscoveryStore
import galvinix.app.scan.ScanLocations
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncFolderGuard
import galvinix.app.ui.library.ScanStatus
import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.discover.Regions
import galvinix.core.discover.SearchPolicy
import galvinix.core.probe.EmbeddedPicture
import galvinix.desktop.data.DesktopDatabase
import galvinix.harvest.FileRandomAccess
import galvinix.harvest.Harvester
import galvinix.harvest.ProbeCache
import galvinix.harvest.Prober

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Library folders and scanning on the desktop: harvest a folder, identify
 * its books with the shared detection service, and persist the result.
 */
class DesktopLibrary(
    db: DesktopDatabase,
    private val dirs: DataDir,
    private val sync: SyncEngine,
    private val prober: Prober,
    /** The sync folder's current location, if any. */
    private val syncFolder: () -> Path? = { null },
    /** Lookup connectivity: how to ask the network, the account key, and
     *  where searching may look. */
    private val net: () -> Net? = { null },
    private val key: () -> String? = { null },
    private val policy: () -> SearchPolicy = { Regions.forLocale(Locale.getDefault().toLanguageTag()) },
    bookmarksChanged: () -> Unit = {},
    notesChanged: () -> Unit = {},
) {
    /** The shared confirmation store (bookmarks + notes). */
    val repo: LibraryRepository = LibraryRepository(db.library(), bookmarksChanged, notesChanged)

    val discoveries = DiscoveryStore(dirs.discovery.toFile())
    val covers = CoverStore(dirs.covers.toFile())

    /**
     * Add a library folder. Refuses a folder that is not there, one that
     * clashes with the sync folder, one that holds the program's own data
     * folder, and one inside the data folder itself.
     */
    suspend fun addRoot(folder: Path): Long {
        val real = real(folder)
        if (!Files.isDirectory(real)) throw Refused("desktop_not_a_folder", "not a folder: $folder")
        syncFolder()?.let { check(real(it), listOf(real)) }
        val own = real(dirs.root)
        // Containment is checked in both directions: data folder inside the new folder here, and
        // the new folder inside the data folder below.
        if (SyncFolderGuard.insideLibrary(uri(own), listOf(uri(real)))) {
            throw Refused("desktop_data_inside", "the program's own data folder ($own) is inside this folder; it cannot be a library folder")
        }
        if (SyncFolderGuard.insideLibrary(uri(real), listOf(uri(own)))) {
            throw Refused("desktop_data_inside", "this folder is inside the program's own data folder ($own)")
        }
        // A filesystem root has no file name, so the whole path serves as its name.
        val name = real.fileName?.toString() ?: real.toString()
        return repo.addRoot(uri(real), name)
    }

    /**
     * Whether a proposed sync folder sits inside any library folder.
     */
    suspend fun insideLibrary(folder: Path): Boolean {
        val child = uri(real(folder))
        // Stored library folders are resolved again, so a folder stored through a symlink still
        // compares equal to its real location.
        val roots = repo.roots().first().map { uri(real(Path.of(URI(it.treeUri)))) }
        return SyncFolderGuard.insideLibrary(child, roots)
    }

    /**
     * Refuse a sync folder inside a library folder, and one that already
     * holds a library folder.
     */
    suspend fun checkSyncFolder(folder: Path) {
        val sync = real(folder)
        check(sync, repo.roots().first().map { Path.of(URI(it.treeUri)) })
    }

    private fun check(syncFolder: Path, roots: List<Path>) {
        if (SyncFolderGuard.insideLibrary(uri(syncFolder), roots.map(::uri))) {
            throw Refused("sync_note_inside_library", "the sync folder may not be inside a library folder: $syncFolder")
        }
        // Each library folder is tested separately against the sync folder, the reverse of the
        // check above.
        for (root in roots) if (SyncFolderGuard.insideLibrary(uri(root), listOf(uri(syncFolder)))) {
            throw Refused("sync_note_inside_library", "a library folder may not be inside the sync folder: $root")
        }
    }

    /**
     * Harvest + identify + persist one folder. Returns the book count.
     * Throws [kotlinx.coroutines.CancellationException] when the coroutine
     * is cancelled mid-scan; nothing is persisted in that case.
     */
    suspend fun scan(rootId: Long, onStatus: (ScanStatus) -> Unit = {}): Int =
        scanBooks(rootId, onStatus).size

    /**
     * The [scan] sibling that returns the keys of the books it wrote.
     */
    suspend fun scanBooks(rootId: Long, onStatus: (ScanStatus) -> Unit = {}): List<String> =
        withContext(Dispatchers.IO) {
            val root = repo.root(rootId) ?: throw IllegalArgumentException("no library folder $rootId")
            val folder = Path.of(URI(root.treeUri))
            if (!Files.isDirectory(folder)) throw IllegalArgumentException("the library folder is not there: $folder")

            // Each library folder gets its own probe cache directory, named by its id.
            val harvester = Harvester(folder, ProbeCache(dirs.probeCache.resolve(rootId.toString())), prober)
            val snapshot = harvester.harvest({ !isActive }) { done, total ->
                onStatus(ScanStatus(scanning = true, done = done, total = total, matching = false))
            }
            // Harvest is told to stop through { !isActive }. This throws instead of passing a
            // partial snapshot on to identification.
            ensureActive()

            onStatus(ScanStatus(scanning = true, done = 0, total = 0, matching = true))
            val confirmations = repo.confirmationsOnce()
            val confirmed = Identification.confirmed(confirmations, ScanLocations.byKey(snapshot))
            // An offline scan gets no transport, so the service is built
            // without network access.
            val online = net()?.takeIf { it.online() }
            // The scan coroutine is captured so the Http wrapper below checks the scan's own
            // cancellation on every request.
            val scan = this
            val http = online?.http?.let { real ->
                // Once the scan is cancelled, requests are answered with 599
                // instead of reaching the network.
                object : Http {
                    override fun get(url: String, headers: Map<String, String>) =
                        if (scan.isActive) real.get(url, headers)
                        else HttpResponse(599, "stopped")
                    override fun post(url: String, headers: Map<String, String>, body: String) =
                        if (scan.isActive) real.post(url, headers, body)
                        else HttpResponse(599, "stopped")
                }
            }
            val service = DetectionWiring.service(
                http,
                if (online != null) key() else null, policy(), confirmed, discoveries.load(rootId),
            )
            val result = service.detect(snapshot) { scanned, total, _ ->
                ensureActive()
                onStatus(ScanStatus(scanning = true, done = scanned, total = total, matching = true, detailing = true))
            }
            ensureActive() // cancelled before persisting discards the whole scan

            // Each file name is turned into a URI under this library folder, in the same trimmed
            // form that folderUri produces.
            val books = SnapshotMapper.books(snapshot, result, rootId, { name: String ->
                uri(folder.resolve(name))
            })
            // Runs before upsertScan, passing each new book key together with its files.
            sync.adoptOldKeys(books.associate { it.book.bookKey to it.files })

            repo.upsertScan(rootId, books)
            // Saved after the books, so a cancellation at the check above leaves both the books
            // and the discoveries untouched.
            discoveries.save(rootId, result.discovery)

            // Cover art from each file's own embedded picture.
            FileArt.extractAll(repo, covers, books) { file -> embeddedPicture(file.uri) }
            books.map { it.book.bookKey }
        }

    /** A file's embedded cover bytes by its URI; null when the file cannot
     *  be read or carries none. */
    private fun embeddedPicture(uri: String): ByteArray? = runCatching {
        val file = Path.of(URI(uri))
        FileRandomAccess.open(file.toFile()).use { ra ->
            EmbeddedPicture.read(ra, file.fileName.toString().substringAfterLast('.', ""))
        }
    }.getOrNull()

    private fun real(p: Path): Path {
        val abs = p.toAbsolutePath().normalize()
        // toRealPath throws for a missing path, so only an existing path has its symlinks
        // resolved. A path that is not there yet is compared in its normalized absolute form.
        return if (Files.exists(abs)) abs.toRealPath() else abs
    }

    /** A path's URI string with any trailing '/' stripped; a filesystem
     *  root keeps its URI as is. */
    private fun uri(p: Path): String = folderUri(p)

    companion object {
        fun folderUri(p: Path): String {
            val u = p.toUri().toString()
            return if (p.parent == null) u else u.trimEnd('/') // a root keeps a folder shape
        }
    }
}
