/*
 * Builds a backup from every known table, the library folders and the book queue, encodes it, zips
 * it with the cover image files into the host's folder through BackupZip, then prunes older ones.
 * A load reads the source whole, replaces the chosen tables, copies missing cover files, swaps the
 * book queue and adds folders found here, keeping everything it replaced in one Undo. Every
 * backup, load and undo runs under one mutex, and only after any running sync has finished.
 * holdsSync stays true from then until a load is undone or closed, so syncs can be kept off
 * meanwhile.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryRepository
import galvinix.app.data.RootEntity
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Writes backups of the library's marks, covers and descriptions into the [host]'s backup folder,
 * and loads them back, one group ([LoadChoice]) or more at a time, with one undo. The cover
 * images live in [covers]; [version] is the program's, written into each backup.
 */
class BackupRunner(
    private val host: BackupHost,
    private val repo: LibraryRepository,
    private val covers: File,
    private val version: String,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Backs holdsSync; only hold writes it.
     */
    private val holds = MutableStateFlow(false)

    /** True while a backup is written or a load runs, and while a load can be undone. */
    val holdsSync: StateFlow<Boolean> = holds.asStateFlow()

    /** One backup, load or undo at a time. */
    private val mutex = Mutex()

    /**
     * True only inside holding; together with undo it decides holdsSync.
     */
    @Volatile private var busy = false

    /** What the last load replaced, until it is undone or kept. */
    @Volatile private var undo: Undo? = null

    /**
     * The rows of each table before the load, the cover files the load created, the book queue it
     * replaced (null when untouched), the ids of the folders it added, and the book keys whose
     * progress changed.
     */
    private class Undo(
        val rows: Map<String, List<Map<String, Any?>>>,
        val files: List<File>,
        val queue: List<String>?,
        val roots: List<Long>,
        val progress: Set<String>,
    )

    private fun hold() {
        /**
         * After a load, the hold stays up when busy drops because undo is still set; only undo or
         * close lets it fall.
         */
        holds.value = busy || undo != null
    }

    /**
     * The hold is raised before waiting for sync to go idle, so the wait only has to outlast syncs
     * already running. busy is lowered in finally, so a failing block still releases the hold.
     */
    private suspend fun <T> holding(block: suspend () -> T): T = mutex.withLock {
        busy = true
        hold()
        try {
            host.awaitSyncIdle()
            block()
        } finally {
            busy = false
            hold()
        }
    }

    /** The scheduled backup; a saved or skipped one stamps the schedule, a failed one is tried again. */
    suspend fun run(): BackupResult = backUp(BackupKind.SCHEDULED).also {
        // A failed backup leaves the stamp alone, so BackupSchedule still finds the slot due at
        // the next check.
        if (it is BackupResult.Saved || it == BackupResult.Skipped) host.setLastScheduledAt(now())
    }

    /** Writes a backup and keeps the newest ones; a scheduled one is skipped when nothing changed. */
    suspend fun backUp(kind: BackupKind): BackupResult {
        // The folder is looked up before the lock, so a missing or unusable folder returns at once
        // without holding syncs.
        val folder = try {
            host.folder() ?: return BackupResult.NoFolder
        } catch (e: IOException) {
            return failed(e)
        }
        return holding {
            try {
                val at = now()
                val data = BackupData(
                    repo.tableRows(ALL).mapValues { (_, rows) -> rows.map(BackupZip::json) },
                    host.folders().map { BackupData.Folder(it.treeUri, it.displayName, host.volumeLabel(it)) },
                    host.bookQueue(),
                )
                val bytes = BackupZip.encode(data)
                // Each cover row's path that names an existing file becomes an image in the zip.
                // They are kept distinct by file name, because the zip stores them under covers/
                // by name alone.
                val images = data.tables["covers"].orEmpty().mapNotNull { BackupZip.row(it)["path"] as? String }
                    .map(::File).filter { it.isFile }.distinctBy { it.name }
                val print = BackupZip.print(bytes, images)
                // Only a scheduled backup can skip; a hand backup is written even when the print
                // matches. A skip changes neither the status nor the print.
                if (kind == BackupKind.SCHEDULED && print == host.lastPrint()) return@holding BackupResult.Skipped
                val name = BackupZip.name(host.deviceId, at)
                val meta = BackupMeta(BackupZip.FORMAT, version, at, host.deviceId, host.deviceName, host.program)
                folder.write(name) { BackupZip.write(it, meta, bytes, images) }
                // Pruning follows the write, so the new backup counts among those kept; with keep
                // 1, only it remains of this device's files.
                BackupZip.prune(folder, host.deviceId, host.keep())
                host.setLast(BackupStatus(at, true), print)
                BackupResult.Saved(at)
            } catch (e: IOException) {
                failed(e)
            }
        }
    }

    /**
     * The status gets the failure time while the last print is kept, so the next scheduled backup
     * still compares against the last data saved.
     */
    private suspend fun failed(e: IOException): BackupResult {
        host.setLast(BackupStatus(now(), false), host.lastPrint())
        return BackupResult.Failed(e.message ?: e.javaClass.simpleName)
    }

    /** What [source] holds, without loading it. */
    suspend fun preview(source: LoadSource): PreviewResult {
        // A missing file, or bytes BackupZip cannot read, gives Damaged.
        val read = read(source) ?: return PreviewResult.Damaged
        // A higher format is refused before its tables are looked at; BackupZip leaves them empty
        // for it anyway.
        if (read.meta.format > BackupZip.FORMAT) return PreviewResult.Newer(read.meta)
        val tables = read.data.tables
        fun count(vararg names: String) = names.sumOf { tables[it]?.size ?: 0 }
        val books = repo.books().first().map { it.bookKey }.toSet()
        // Every bookKey named in any row of the backup; the ones not among the library's books
        // give missingBooks.
        val named = tables.values.flatten().mapNotNull { BackupZip.row(it)["bookKey"] as? String }.toSet()
        val roots = repo.roots().first().map { it.treeUri }
        // Picks count the first three PICKS tables, while own_ratings is counted apart as stars.
        // syncedDefault is true only without a sync folder. A folder counts as missing when it is
        // not a root here and place cannot find it.
        return PreviewResult.Ok(
            BackupPreview(
                read.meta, read.oldExport,
                BackupCounts(count("covers"), count("descriptions"), count(*PICKS.dropLast(1).toTypedArray()), count("own_ratings")),
                host.syncKinds() == null,
                (named - books).size,
                read.data.folders.filter { it.treeUri !in roots && place(it) == null }.map { it.displayName },
            ),
        )
    }

    /**
     * Loads the chosen groups of [src]: each of their tables becomes the backup's, covers bring
     * their images, what sync carries brings the book queue, and library folders of the backup
     * that are here are added. What it replaced is kept for [undo].
     */
    suspend fun load(src: LoadSource, choice: LoadChoice): LoadResult {
        // The source is read and checked before the lock, so a refused load never holds syncs and
        // changes nothing.
        val read = read(src) ?: return LoadResult.Damaged
        if (read.meta.format > BackupZip.FORMAT) return LoadResult.Newer(read.meta)
        return holding {
            // A new load drops the undo of the previous one, so only the latest load can be
            // undone.
            undo = null
            // Only chosen tables that the backup holds are replaced; a group it lacks, such as
            // covers in an old export, leaves the current rows alone.
            val names = buildList {
                if (choice.covers) add("covers")
                if (choice.descriptions) add("descriptions")
                if (choice.picks) addAll(PICKS)
                if (choice.synced) addAll(SYNCED)
            }.filter { it in read.data.tables }
            // The current rows of exactly those tables, kept for undo.
            val before = repo.tableRows(names)
            // An image is written only when no file of that name exists yet, and only those new
            // files are listed for undo to delete, so existing covers are never overwritten or
            // removed.
            val written = if ("covers" !in names) emptyList() else read.covers.mapNotNull { (name, bytes) ->
                covers.mkdirs()
                File(covers, File(name).name).takeIf { !it.exists() }?.also { it.writeBytes(bytes) }
            }
            val rows = names.associateWith { table ->
                read.data.tables.getValue(table).map(BackupZip::row).map { row ->
                    // Cover images move into this program's cover folder.
                    if (table == "covers") row + ("path" to File(covers, File(row["path"].toString()).name).path) else row
                }
            }
            repo.replaceRows(rows)
            // The queue is swapped only when the synced group is chosen and the backup has a
            // queue; the queue it replaces is what undo restores, and it is null otherwise.
            val queue = read.data.queue?.takeIf { choice.synced }?.let { loaded -> host.bookQueue().also { host.setBookQueue(loaded) } }
            val known = repo.roots().first().map { it.treeUri }.toSet()
            // A backed-up folder is added only when place finds it here and it is not yet a root;
            // the new root ids let undo remove them again.
            val added = read.data.folders.mapNotNull { folder ->
                place(folder)?.takeIf { it !in known }?.let { repo.addRoot(it, folder.displayName) }
            }
            // The xor of the progress rows before and after gives the books whose progress
            // changed: before {A at 10} and after {A at 20, B at 5} give keys A and B.
            val progress = ((before["progress"].orEmpty().toSet()) xor (rows["progress"].orEmpty().toSet()))
                .mapNotNull { it["bookKey"] as? String }.toSet()
            undo = Undo(before, written, queue, added, progress)
            // Row counts per loaded table, with roots included only when a folder was added.
            val outcome = rows.mapValues { it.value.size } + (if (added.isEmpty()) emptyMap() else mapOf("roots" to added.size))
            LoadResult.Loaded(LoadDone(progress, added.isNotEmpty()), outcome)
        }
    }

    /** Puts back what the last load replaced. */
    suspend fun undo(): LoadDone = holding {
        // Called with no load pending it throws inside the lock, and holding still lowers busy.
        val last = undo ?: throw IllegalStateException("no load to undo")
        repo.replaceRows(last.rows)
        // Only the image files this load created are deleted; files that were there before stay.
        last.files.forEach { it.delete() }
        last.queue?.let { host.setBookQueue(it) }
        last.roots.forEach { repo.removeRoot(it) }
        undo = null
        LoadDone(last.progress, last.roots.isNotEmpty())
    }

    /** Keeps the last load as it is: it can no longer be undone, and syncs go on. */
    fun close() {
        // Dropping undo lowers the hold unless a backup or load is running.
        undo = null
        hold()
    }

    private suspend fun read(source: LoadSource): BackupZip.Read? {
        // Both sources are read whole into memory; a folder file that is missing or not a regular
        // file gives null.
        val bytes = when (source) {
            is LoadSource.InFolder -> host.folder()?.file(source.name)?.takeIf { it.isFile }?.readBytes()
            is LoadSource.Picked -> source.open().use { it.readBytes() }
        }
        return bytes?.let(BackupZip::read)
    }

    /**
     * Where a backed-up library folder is here: at its own path, or else at the same path on the
     * drive of the same volume label; null when neither is a folder.
     */
    private suspend fun place(folder: BackupData.Folder): String? {
        // A treeUri that does not parse to a path gives null.
        val path = runCatching { Path.of(URI(folder.treeUri)) }.getOrNull() ?: return null
        if (Files.isDirectory(path)) return folder.treeUri
        val label = folder.volumeLabel ?: return null
        // Each drive root's label is asked of the host through a bare RootEntity for that root.
        val drive = File.listRoots().map { it.toPath() }.firstOrNull {
            host.volumeLabel(RootEntity(treeUri = it.toUri().toString(), displayName = "")) == label
        } ?: return null
        // The path below its own root is placed on the matching drive: E:\Books, with the drive
        // now mounted as F:, becomes F:\Books.
        val moved = drive.resolve(path.root.relativize(path))
        // toUri ends a directory with a slash, which is trimmed here.
        return if (Files.isDirectory(moved)) moved.toUri().toString().trimEnd('/') else null
    }

    /**
     * Symmetric difference: the elements in exactly one of the two sets.
     */
    private infix fun <T> Set<T>.xor(other: Set<T>) = (this - other) + (other - this)

    private companion object {
        /** The picks: the cover and description chosen, confirmed identities; then the stars. */
        val PICKS = listOf("cover_choices", "description_choices", "confirmations", "own_ratings")

        /** What sync carries. */
        val SYNCED = listOf("progress", "stops", "read_marks", "bookmarks", "book_notes", "listening_days")

        // Every table a backup reads from the repository.
        val ALL = listOf("covers", "descriptions") + PICKS + SYNCED
    }
}
