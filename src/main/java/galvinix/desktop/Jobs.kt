package galvinix.desktop

import galvinix.app.backup.BackupResult
import galvinix.app.backup.BackupRunner
import galvinix.app.backup.BackupSchedule
import galvinix.app.backup.LoadChoice
import galvinix.app.backup.LoadDone
import galvinix.app.backup.LoadResult
import galvinix.app.backup.LoadSource
import galvinix.app.backup.SyncHold
import galvinix.app.sync.DirectoryStore
import galvinix.app.sync.SettingsOffer
import galvinix.app.sync.SettingsSync
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncReport
import galvinix.app.sync.SyncSoon
import galvinix.app.sync.SyncState
import galvinix.app.sync.SyncStore
import galvinix.app.ui.library.ScanStatus
import galvinix.desktop.player.DesktopPlayback
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The long-running jobs of the desktop app: scanning the library, syncing with
 * the sync folder, settings sync over that folder and scheduled backups.
 */
class Jobs(
    private val library: DesktopLibrary,
    internal val settings: DesktopSettings,
    internal val engine: SyncEngine,
    internal val playback: DesktopPlayback,
    private val scope: CoroutineScope,
    /** Opens the store for a sync folder. */
    internal val store: (Path) -> SyncStore = { DirectoryStore(it.toFile()) },
    private val afterScan: (modifiedRoots: Collection<String>) -> Unit = {},
    syncMinuteMs: Long = 60_000L,
    syncWaitMs: Long = 3_000L,
    /** The settings sync; null keeps every settings sync off. */
    private val settingsSync: SettingsSync? = null,
    /** The backup runner; null keeps the scheduler entirely away. */
    private val backup: BackupRunner? = null,
    /** Called after a backup load added libraries. */
    private val librariesChanged: suspend () -> Unit = {},
) {
    // -- Scanning -------------------------------------------------------

    private val _scan = MutableStateFlow<ScanStatus?>(null)
    val scan = _scan.asStateFlow()

    private val _scanError = MutableStateFlow<ScanError?>(null)
    val scanError = _scanError.asStateFlow()

    private var scanJob: Job? = null

    /** A *scan request* — not the job's state, which lives in [scanJob]. */
    @Volatile private var scanAgain = false

    /**
     * Scan every library root. A no-op returning false while a scan is
     * running; [again] then asks the running job for one more pass.
     */
    @Synchronized
    fun scanAll(again: Boolean = false): Boolean {
        // The check and the launch run under the same lock, so two callers can never start two
        // scan jobs.
        scanJob?.let { running ->
            if (!running.isCompleted) {
                if (again) scanAgain = true
                return false
            }
        }
        _scanError.value = null
        scanAgain = false
        _scan.value = ScanStatus(false, 0, 0, false)
        scanJob = scope.launch {
            try {
                do {
                    // Cleared at the top of each pass; a request that lands
                    // during the pass makes the loop run again.
                    scanAgain = false
                    library.repo.roots().first().forEach { root ->
                        // A root whose folder is gone is reported by name
                        // rather than skipped silently.
                        val present = runCatching {
                            // A malformed URI or a non-file scheme throws here and counts as a
                            // missing folder.
                            Files.isDirectory(Path.of(URI(root.treeUri)))
                        }.getOrDefault(false)
                        if (!present) {
                            // Only one error is kept, so a later root's failure replaces an
                            // earlier one.
                            _scanError.value = ScanError("desktop_folder_gone", root.displayName)
                            return@forEach
                        }
                        // One root's scan failing must not take the rest down:
                        // surface it and move on.
                        try {
                            afterScan(library.scanBooks(root.id) { _scan.value = it })
                        } catch (cancel: CancellationException) {
                            // Cancellation is rethrown so cancelScan ends the loop; the catch
                            // below would otherwise swallow it and move on to the next root.
                            throw cancel
                        } catch (error: Exception) {
                            _scanError.value = ScanError("desktop_failed", root.displayName)
                        }
                    }
                    // The last check lets go of the job under the lock, so a request after it
                    // starts a new scan instead of setting a flag that nothing reads.
                } while (synchronized(this@Jobs) { scanAgain || run { scanJob = null; false } })
            } finally {
                // Clears the status on normal end, failure or cancellation alike, unless a new
                // scan has already started.
                synchronized(this@Jobs) { if (scanJob == null || scanJob === coroutineContext.job) _scan.value = null }
            }
        }
        return true
    }

    /** Ask the running scan to stop and forget any pending request. */
    @Synchronized
    fun cancelScan() {
        // Clearing the request first means a cancelled job is not asked for another pass.
        scanAgain = false
        scanJob?.cancel()
    }

    /** Wait for the current scan job, if there is one. */
    suspend fun awaitScan() {
        // The job is read under the lock but joined outside it, so waiting never blocks scanAll or
        // cancelScan.
        val current = synchronized(this) { scanJob } ?: return
        current.join()
    }

    // -- Syncing ---------------------------------------------------------

    private val _syncing = MutableStateFlow(false)
    val syncing = _syncing.asStateFlow()

    private val syncMutex = Mutex()

    /** The sync trigger: pokes are collected for [syncWaitMs] before a sync runs. */
    val soon = SyncSoon(scope, syncWaitMs, { syncBody() }, {
        // Failed syncs from the trigger are only printed.
        it.printStackTrace()
    }, ::syncIfChanged)

    /**
     * Holds syncing back while the backup runner asks for it (a fresh flag
     * that never holds when there is no runner); released, it pokes [soon].
     */
    val syncHold = SyncHold(scope, backup?.holdsSync ?: MutableStateFlow(false)) {
        // Releasing the hold pokes the trigger so the held-back sync still happens.
        soon.poke()
    }

    /** The background loops: sync requests, the minute timer and, with a runner, the backup schedule. */
    init {
        scope.launch { syncLoop(jobs = this@Jobs) }
        scope.launch { syncTimer(jobs = this@Jobs, minuteMs = syncMinuteMs) }
        // Scheduled backups are checked on the same minute timer.
        if (backup != null) scope.launch { backupTimer(minuteMs = syncMinuteMs) { backupIfDue() } }
    }

    private suspend fun syncLoop(jobs: Jobs) = PlaybackEventsWatcher(jobs)()

    private suspend fun syncTimer(jobs: Jobs, minuteMs: Long) = SyncEveryLoop(jobs, minuteMs)()

    /** [BackupLoop] runs [backupIfDue], the same step as [block], once a minute. */
    private suspend fun backupTimer(minuteMs: Long, @Suppress("UNUSED_PARAMETER") block: suspend () -> Unit) =
        BackupLoop(minuteMs, this)()

    private val scheduleMutex = Mutex()

    /** Sync now, through [syncHold]. Null when no folder is set. */
    suspend fun syncNow(): SyncReport? {
        var report: SyncReport? = null
        // The report stays null if the hold never runs the block.
        syncHold.run {
            report = syncBody()
        }
        return report
    }

    // The same mutex guards settingsOffer and chooseSettings, so the settings question is never
    // read while a sync writes the folder.
    internal suspend fun syncBody(): SyncReport? = syncMutex.withLock {
        // Without a folder the syncing flag is never raised.
        val folder = settings.syncFolder?.let { Path.of(it) } ?: return@withLock null
        _syncing.value = true
        try {
            // A folder the library rejects gives a LIBRARY error report instead of a sync.
            val rooted = try {
                library.checkSyncFolder(folder)
                true
            } catch (_: IllegalArgumentException) {
                false
            }
            val next = if (rooted) {
                withContext(Dispatchers.IO) {
                    val target = store(folder)
                    chooseIfAlone(target)
                    engine.sync(target)
                }
            } else SyncReport(System.currentTimeMillis(), error = SyncReport.Error.LIBRARY)
            // Error reports are stored as the last sync too.
            settings.lastSync = next
            // Imported positions reach the open player right away; a failed
            // report changes nothing.
            if (next.error != SyncReport.Error.FAILED && next.progressChanged.isNotEmpty()) {
                playback.on { it.onProgressImported(next.progressChanged.toSet()) }
            }
            next
        } finally {
            // The flag drops even when the sync throws.
            _syncing.value = false
        }
    }

    /**
     * While settings sync is on and not yet answered, look at the folder's
     * settings; when there is nothing to offer, the question counts as
     * answered. An unreadable folder leaves the question open.
     */
    internal suspend fun chooseIfAlone(store: SyncStore) {
        val sync = settingsSync ?: return
        // Settings sync turned off, or a question already answered, leaves the folder unread.
        if (!settings.app.value.syncSettings || settings.settingsChosen) return
        // I/O and security errors return early and leave the question open.
        val files = try { engine.peek(store) } catch (_: IOException) { return } catch (_: SecurityException) { return }
        if (sync.offer(files) == null) settings.settingsChosen = true
    }

    /** Called once the app is up: syncs if asked to at start and checks the backup schedule. */
    fun started() {
        if (settings.app.value.syncAtStart) requestSync()
        // Errors from the start-up backup check are swallowed so start-up goes on.
        if (backup != null) scope.launch { runCatching { backupIfDue() } }
    }

    /**
     * Sync only when the folder moved since the last sync. Null when no folder
     * is set or nothing changed.
     */
    suspend fun syncIfChanged(): SyncReport? {
        val folder = settings.syncFolder?.let { Path.of(it) } ?: return null
        val print = withContext(Dispatchers.IO) { engine.print(store(folder)) }
        // A null fingerprint counts as moved, so a folder that cannot be fingerprinted is still
        // synced.
        return if (print == null || print != engine.synced) syncNow() else null
    }

    /** Ask for a sync soon; does nothing without a sync folder. */
    fun requestSync() {
        settings.syncFolder ?: return
        soon.poke()
    }

    // -- Settings over the root --------------------------------------------

    /** The folder's files read fresh; empty without a sync folder. */
    private suspend fun peek(): List<SyncState> {
        val folder = settings.syncFolder?.let { Path.of(it) } ?: return emptyList()
        return withContext(Dispatchers.IO) { engine.peek(store(folder)) }
    }

    /** The settings offer for the current folder, if there is one. */
    suspend fun settingsOffer(): Pair<String?, SettingsOffer>? = syncMutex.withLock {
        val folder = settings.syncFolder
        val sync = settingsSync ?: return@withLock null
        // The offer is paired with the folder it was read for, so chooseSettings can tell whether
        // the folder changed while the dialog was open.
        sync.offer(peek())?.let { folder to it }
    }

    /**
     * The dialog's answer. When the folder changed under the open dialog, the
     * offer for the new folder is handed back to be asked about again;
     * otherwise the answer is taken and settings sync turns on.
     */
    suspend fun chooseSettings(take: Boolean, folder: String?): Pair<String?, SettingsOffer>? {
        val redone = syncMutex.withLock {
            val now = settings.syncFolder
            // When the offer for the new folder is null, or there is no settings sync, redone is
            // null and the code falls through to settingsOn below as if answered.
            if (folder != now) {
                val sync = settingsSync ?: return@withLock null
                sync.offer(peek())?.let { now to it }
            } else {
                settingsSync?.choose(take, peek())
                null
            }
        }
        // The new offer is returned outside the mutex.
        if (redone != null) return redone
        settingsOn()
        return null
    }

    /** Whether the settings question is still to be asked. */
    fun askSettings(): Boolean = settings.syncFolder != null && settings.app.value.syncSettings && !settings.settingsChosen

    /** Marks the question answered, turns settings sync on and asks for a sync. */
    fun settingsOn() {
        settings.settingsChosen = true
        settings.updateApp { it.copy(syncSettings = true) }
        requestSync()
    }

    /** When the last scheduled backup failed; 0 after a save or a skip. */
    @Volatile private var failedAt = 0L

    /**
     * Run the scheduled backup if one is due. Null when there is no runner, a
     * backup failed less than [RETRY_MS] ago, or nothing is due.
     */
    suspend fun backupIfDue(): BackupResult? = scheduleMutex.withLock {
        val runner = backup ?: return@withLock null
        val now = System.currentTimeMillis()
        // failedAt of 0 always passes this check, since now is far past RETRY_MS. After a failure
        // at time T, RETRY_MS is 15 × 60 × 1000 = 900,000 ms, so a check at T + 10 minutes returns
        // null and one at T + 15 minutes goes on.
        if (now - failedAt < RETRY_MS) return@withLock null
        // The schedule is judged in the machine's local time zone.
        val local = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault())
        if (!BackupSchedule.due(local, settings.backupPlan, settings.backupLastScheduled)) return@withLock null
        val result = withContext(Dispatchers.IO) { runner.run() }
        // Only Saved and Skipped clear the retry wait; every other result starts it again from
        // now.
        failedAt = if (result is BackupResult.Saved || result == BackupResult.Skipped) 0 else now
        result
    }

    /** Load a backup off a worker; on success, show what the load changed. */
    suspend fun loadBackup(src: LoadSource, choice: LoadChoice): LoadResult =
        withContext(Dispatchers.IO) { backup!!.load(src, choice) }.also { result ->
            if (result is LoadResult.Loaded) afterLoad(result.done)
        }

    /** Undo the last load and show what that changed. */
    suspend fun undoLoad() {
        // Needs a backup runner; without one the `!!` throws.
        afterLoad(withContext(Dispatchers.IO) { backup!!.undo() })
    }

    private suspend fun afterLoad(done: LoadDone) {
        try {
            if (done.progressChanged.isNotEmpty()) {
                playback.on { it.onProgressImported(done.progressChanged.toSet()) }
            }
            if (done.librariesAdded) librariesChanged()
        } catch (cancel: CancellationException) {
            // Cancellation is passed on, unlike other failures here.
            throw cancel
        } catch (error: Exception) {
            // The load itself worked; a failure here is only logged.
            System.err.println("backup: showing what the load changed failed (${error.javaClass.simpleName})")
        }
    }

    companion object {
        /** How long after a failed scheduled backup the next one waits. */
        const val RETRY_MS = 15L * 60 * 1000
    }
}
