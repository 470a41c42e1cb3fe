/*
 * Builds every part of the running program in one fixed order and ties the parts together.
 * Properties are set in declaration order, so each part may use only those above it. Parts needed
 * later are handed over as lambdas, or as wrappers around this object, and are read only when they
 * run. The init block runs after all of them and starts the background work on scope; close takes
 * the parts down in roughly the reverse order, ending with the databases.
 */
package galvinix.desktop

import galvinix.app.backup.BackupRunner
import galvinix.app.data.LibraryRepository
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.library.LocalLibrary
import galvinix.app.playback.PlayerPort
import galvinix.app.scan.RegionPolicy
import galvinix.app.share.LibrarySession
import galvinix.app.share.RemoteLibraries
import galvinix.app.share.RemoteLibrary
import galvinix.app.sync.SettingsSync
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncRepository
import galvinix.core.discover.SearchPolicy
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopRemoteDatabase
import galvinix.desktop.data.DesktopSyncDb
import galvinix.desktop.player.DesktopPlayback
import galvinix.desktop.share.DesktopCoverFiles
import galvinix.desktop.share.DesktopRemoteTokens
import galvinix.desktop.share.DesktopSharing
import galvinix.desktop.share.ShareParts
import galvinix.desktop.share.ShareRelay
import galvinix.harvest.NativeProbe
import galvinix.harvest.Prober
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The running program: the database, settings, library, player, jobs, sharing, backups and the
 * set of libraries. The web routes get it as `app`; [Service] builds it.
 *
 * [port] builds the player (null: the platform player); [canPlay] is false when no player
 * can be used, so playback goes to `NoPlayer`.
 */
class DesktopApp(
    val dirs: DataDir,
    port: ((onEnded: () -> Unit, onError: (String) -> Unit) -> PlayerPort)? = null,
    canPlay: Boolean = true,
    val net: Net? = JdkNet(dirs),
    val secrets: SecretStore = SecretStore.forSystem(dirs),
    share: ShareParts = ShareParts.forSystem(dirs),
    prober: Prober = NativeProbe(),
) {
    /** Failures of launched work are printed by [DesktopAppExceptionHandler]. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + DesktopAppExceptionHandler())

    /**
     * Both databases are opened before anything that reads or writes them, and close shuts them
     * last.
     */
    internal val db: DesktopDatabase = DesktopDatabase.open(dirs.database)
    internal val remoteDb: DesktopRemoteDatabase = DesktopRemoteDatabase.open(dirs.remoteDatabase)
    val settings: DesktopSettings = DesktopSettings(dirs.settings)
    /**
     * Settings sync and the sync engine share the device id that the settings hold.
     */
    internal val settingsSync: SettingsSync = SettingsSync(DesktopSettingsPort(settings), settings.deviceId)

    /**
     * kinds is a lambda, so engineKinds runs only when the engine asks, not during construction.
     */
    private val engine = SyncEngine(
        SyncRepository(DesktopSyncDb(db)), settings.deviceId, settings.deviceName,
        kinds = { engineKinds() }, settings = settingsSync, now = CurrentTimeMillis,
    )

    /**
     * The sync folder, network and key are lambdas, so a change to any of them is seen on the next
     * use without rebuilding the library.
     */
    val library: DesktopLibrary = DesktopLibrary(
        db, dirs, engine, prober,
        syncFolder = { settings.syncFolder?.let { Path.of(it) } },
        net = { net }, key = { secrets.get() }, policy = LibraryPolicy(this),
    )
    val repo: LibraryRepository get() = library.repo

    val online: OnlineJobs = OnlineJobs(
        repo, library.covers, library.discoveries, settings, { net }, secrets, OnlinePolicy(this),
        scope, dirs.covers.toFile(),
    )

    val libraries: Libraries = Libraries(LocalLibrary(repo))
    val sharing: DesktopSharing = DesktopSharing(db, dirs, settings, share, scope)
    val remote: RemoteLibraries = RemoteLibraries(
        remoteDb.remote(), DesktopRemoteTokens(sharing.secrets), DesktopCoverFiles(dirs.remoteCovers.toFile()),
        libraries, repo, scope, RemoteListenLog(this),
    )
    /**
     * The trailing lambda hands the leaving of a session back to this object.
     */
    val session: LibrarySession = LibrarySession(libraries, remote, DesktopLastLibrary(settings)) { leaveSession(it) }

    /**
     * The relay finds a shared library's address by its id; an unknown id gives null.
     */
    private val relay = ShareRelay(libraryAt = { remote.byId(LibraryId(it))?.address }, log = RelayListenLog(this))

    val playback: DesktopPlayback = DesktopPlayback(
        repo, settings, port = port, libraries = libraries, relay = { relay }, canPlay = canPlay,
    )

    /**
     * jobs is declared below; this lambda reads it only when called, after construction has set
     * it.
     */
    val backupHost: DesktopBackupHost = DesktopBackupHost(settings, library) { jobs.syncHold }
    val backup: BackupRunner = BackupRunner(backupHost, repo, dirs.covers.toFile(), "0.17.15")

    val jobs: Jobs = Jobs(
        library, settings, engine, playback, scope,
        afterScan = OnlineJobsAfterScan(online), settingsSync = settingsSync, backup = backup,
        librariesChanged = LibrariesChangedRef(this),
    )
    internal val loads: BackupLoads = BackupLoads(backup, jobs)

    /**
     * The busy flow comes from libraryBusy and is true while a scan status is present or
     * identification runs.
     */
    val newLibrary: NewLibrary = NewLibrary(settings, repo, combine(jobs.scan, online.identifying, ::libraryBusy), online)

    init {
        // Each settings change launches its own coroutine, so the callback returns at once and a
        // failure stays inside the supervisor scope.
        settings.onChange = { scope.launch { recordSettingsChange() } }
        newLibrary.watch(scope)
        // moveMarks finishes before startLibraries begins, because both run one after the other in
        // a single coroutine.
        scope.launch {
            moveMarks()
            startLibraries()
        }
        scope.launch { refreshDescriptions() }
        // Discovery is collected only when sharing offers it; a null discovery starts nothing.
        sharing.discovery?.let { d -> scope.launch { collectDiscoveries(d) } }
    }

    /** The texts in the chosen language, or the system's when none is chosen. */
    fun texts(): Texts = Texts.forTag(settings.app.value.language.ifEmpty { Locale.getDefault().toLanguageTag() })

    /** Where searching may look: the region set in the settings, else the system's; read anew each call. */
    fun policy(): SearchPolicy = RegionPolicy.of(settings.app.value.searchRegion, Locale.getDefault().toLanguageTag())

    /** Pairs with a sharing library and keeps it. */
    suspend fun addLibrary(host: String, port: Int, code: String): RemoteLibrary =
        remote.add(host, port, code, settings.deviceName)

    /** After a backup load added libraries: reads the remembered libraries again. */
    internal suspend fun librariesChanged() = remote.load()

    /** One line to the sharing log. */
    internal fun listenLog(what: String) = sharing.log.write(what)

    /** Stops the jobs, the player and sharing, then closes the databases. Each step is fenced. */
    fun close() {
        // Scans and backup loads stop first so they no longer write. The scope is cancelled only
        // after the parts that may still use it are closed, and the databases go last.
        runCatching { jobs.cancelScan() }
        runCatching { loads.close() }
        runCatching { online.close() }
        // playback.close suspends, so it is run blocking here.
        runCatching { runBlocking { playback.close() } }
        runCatching { sharing.close() }
        runCatching { relay.close() }
        runCatching { scope.cancel() }
        runCatching { db.close() }
        runCatching { remoteDb.close() }
    }
}
