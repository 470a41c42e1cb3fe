package galvinix.desktop

import galvinix.app.backup.BackupPlan
import galvinix.app.backup.BackupStatus
import galvinix.app.library.DownloadQuestion
import galvinix.app.library.NewLibraryQuestions
import galvinix.app.library.NewLibraryState
import galvinix.app.playback.Balance
import galvinix.app.playback.Equalizer
import galvinix.app.playback.EqualizerEdits
import galvinix.app.playback.NightSchedule
import galvinix.app.playback.PlaybackPrefs
import galvinix.app.playback.SkipSteps
import galvinix.app.stats.Goals
import galvinix.app.sync.SyncReport
import galvinix.app.sync.SyncSetting
import galvinix.app.ui.book.RowFold
import galvinix.desktop.share.SharePrefs
import java.net.InetAddress
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Brings every synced and local playback field into its allowed range. For example, a sleep fade
 * of 44 seconds snaps to 40, and 3 snaps up to 10.
 */
fun PlaybackPrefs.clamped(): PlaybackPrefs {
    // NaN or infinite speed falls back to 1x, then rounds to one decimal and is bounded: 1.26
    // becomes 1.3, 3.0 becomes 2.0.
    val s = (((defaultSpeed.takeIf { it.isFinite() } ?: 1f) * 10).roundToInt() / 10f)
        .coerceIn(DesktopLimits.MIN_SPEED, DesktopLimits.MAX_SPEED)
    // The equalizer clean-up runs on the already clamped copy.
    return EqualizerEdits.clean(
        copy(
            defaultSpeed = s,
            boostDb = boostDb.coerceIn(0, DesktopLimits.MAX_BOOST_DB),
            skipBackSec = skipBackSec.coerceIn(5, 120),
            skipForwardSec = skipForwardSec.coerceIn(5, 120),
            skip2BackSec = SkipSteps.SECONDS[SkipSteps.indexOf(skip2BackSec)].toInt(),
            skip2ForwardSec = SkipSteps.SECONDS[SkipSteps.indexOf(skip2ForwardSec)].toInt(),
            // 0 stays 0: hidden.
            chaptersShown = chaptersShown.coerceIn(0, RowFold.MAX),
            bookmarksShown = bookmarksShown.coerceIn(0, RowFold.MAX),
            stopsShown = RowFold.clamp(stopsShown),
            notesShown = RowFold.clamp(notesShown),
            stopDelaySec = stopDelaySec.coerceIn(5, 120),
            settleMin = settleMin.coerceIn(1, 15),
            // Snapped to a 10-second grid.
            sleepFadeSec = (sleepFadeSec / 10f).roundToInt().times(10).coerceIn(10, 120),
            shakeAddsMin = shakeAddsMin.coerceIn(1, 15),
            nightFromMin = NightSchedule.minute(nightFromMin),
            nightToMin = NightSchedule.minute(nightToMin),
            nightSleepMin = NightSchedule.length(nightSleepMin),
            customGains = Equalizer.clampGains(customGains),
            balance = Balance.clamp(balance),
            dailyGoalMin = Goals.daily(dailyGoalMin),
            weeklyGoalMin = Goals.weekly(weeklyGoalMin),
            goalReminderHour = Goals.hour(goalReminderHour),
        ),
    )
}

/**
 * The desktop's stored preferences — one small JSON file the user can open and read.
 *
 * Holds this device's stable identity, the sync and backup folders, the playback preferences, the
 * shared [AppPrefs], and the share and new-library state.
 *
 * The file is read once here and never again; this object's own [stored] copy stays current and
 * there is no reload. Every change is written back whole, pretty-printed, through [json]: the file
 * stays readable, and [Stored]'s defaults fill any field an older file never had.
 *
 * The device id is minted once. If the file is missing or cannot be parsed, a fresh one with a new
 * device id is written right away; an unparsable file is first set aside as `.bad`.
 *
 * Every mutator is `@Synchronized` over [stored].
 *
 * @param file where the preferences live.
 * @param computerName supplies this machine's display name for [deviceName]. Defaults to
 *   [computerName], the `COMPUTERNAME`/`hostname` lookup.
 */
class DesktopSettings(
    private val file: Path,
    computerName: () -> String = ::computerName,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    /**
     * The initializer calls write() for a missing or bad file, so json must stay declared above
     * this property. A new id is the first 8 characters of a random UUID, for example "3f2a9c1e".
     */
    private var stored: Stored = (
        if (Files.isRegularFile(file)) {
            // Files.readString decodes as UTF-8. An I/O failure here is not caught, so it escapes
            // the constructor.
            val text = Files.readString(file)
            try {
                // Malformed JSON, or a file without deviceId, throws SerializationException. That
                // is an IllegalArgumentException, so it lands in the catch and the file is set
                // aside.
                json.decodeFromString(Stored.serializer(), text)
            } catch (e: IllegalArgumentException) {
                // Set the damaged file aside rather than overwrite it, so it can still be recovered
                // by hand. A fresh file takes its place.
                val bad = file.resolveSibling(file.fileName.toString() + ".bad")
                // REPLACE_EXISTING means only the most recent damaged file survives as .bad.
                Files.move(file, bad, StandardCopyOption.REPLACE_EXISTING)
                null
            }
        } else {
            null
        }
    ) ?: Stored(deviceId = UUID.randomUUID().toString().take(8)).also { write(it) }

    private val _playback = MutableStateFlow(stored.playback)
    /**
     * The flow starts normalized, but stored.app stays as read until the next change to the
     * AppPrefs.
     */
    private val _app = MutableStateFlow(stored.app.normalized())

    /** The playback posture, as it changes. */
    val playback: StateFlow<PlaybackPrefs> = _playback.asStateFlow()

    /** What this device is called: its computer's name, read when this object is created. */
    val deviceName: String = computerName()

    /** This installation's stable id. */
    val deviceId: String get() = stored.deviceId

    /** Called, on the changing thread, after the playback posture or the [AppPrefs] change. */
    @Volatile
    var onChange: () -> Unit = {}

    /** Change the playback posture and persist it. */
    @Synchronized
    fun update(change: (PlaybackPrefs) -> PlaybackPrefs) {
        stored = stored.copy(playback = change(stored.playback))
        write(stored)
        _playback.value = stored.playback
        // onChange runs while this object's lock is still held.
        onChange()
    }

    /**
     * Change the playback posture and the shared [AppPrefs] in a **single** write and emission.
     *
     * `@Synchronized` makes the two mutations indivisible against a change on another thread, so
     * one emission always carries a consistent pair.
     */
    @Synchronized
    fun updateBoth(playback: (PlaybackPrefs) -> PlaybackPrefs, app: (AppPrefs) -> AppPrefs) {
        val next = stored.copy(
            playback = playback(stored.playback),
            app = app(stored.app).normalized(),
        )
        // Written before being adopted. If the write throws, stored and both flows keep the
        // previous pair.
        write(next)
        stored = next
        _playback.value = stored.playback
        _app.value = stored.app
        onChange()
    }

    /** This device's shared [AppPrefs]. */
    val app: StateFlow<AppPrefs> get() = _app.asStateFlow()

    /** Change the shared [AppPrefs] and persist it. */
    @Synchronized
    fun updateApp(change: (AppPrefs) -> AppPrefs) {
        stored = stored.copy(app = change(stored.app).normalized())
        write(stored)
        _app.value = stored.app
        onChange()
    }

    /** The stored share preferences. */
    private val _share = MutableStateFlow(stored.share)
    val share: StateFlow<SharePrefs> get() = _share.asStateFlow()

    /** Change the share preferences and persist them. */
    @Synchronized
    fun updateShare(change: (SharePrefs) -> SharePrefs) {
        stored = stored.copy(share = change(stored.share))
        write(stored)
        // A change to the share preferences does not call onChange.
        _share.value = stored.share
    }

    /**
     * Parsed once here. Afterwards the flow, not stored.newLibrary, is what updateNewLibrary
     * reads.
     */
    private val _newLibrary = MutableStateFlow(NewLibraryQuestions.parse(stored.newLibrary))

    /** Where the new-library questions stand; kept across the app closing. */
    val newLibrary: StateFlow<NewLibraryState> get() = _newLibrary.asStateFlow()

    /** The new-library questions already answered. */
    val newLibraryAnswered: Set<DownloadQuestion.Kind>
        get() = NewLibraryQuestions.parseKinds(stored.newLibraryAnswered)

    /** Apply [change] to the new-library state and its answered questions, and persist the result. */
    @Synchronized
    fun updateNewLibrary(
        change: (NewLibraryState, Set<DownloadQuestion.Kind>) ->
            Pair<NewLibraryState, Set<DownloadQuestion.Kind>>,
    ): NewLibraryState {
        // The current state comes from the flow, and the answered set is parsed fresh from stored.
        val (state, answered) = change(_newLibrary.value, newLibraryAnswered)
        // Only an unchanged value skips the write.
        val next = stored.copy(
            newLibrary = state.name,
            newLibraryAnswered = if (state == NewLibraryState.NONE) emptyList() else answered.map { it.name },
        )
        // Data-class equality decides this, so an identical state and answered list cause no file
        // write. The flow is still set, and StateFlow drops an equal value anyway.
        if (next != stored) { write(next); stored = next }
        _newLibrary.value = state
        return state
    }

    /** The last merge's own report, persisted. Null on a fresh install, until the first one lands. */
    var lastSync: SyncReport?
        get() = stored.lastSync
        @Synchronized set(value) { stored = stored.copy(lastSync = value); write(stored) }

    /** The last ledger written, verbatim. */
    var settingsLedger: List<SyncSetting>
        get() = stored.settingsLedger
        /**
         * Written before being adopted, so a failed write leaves the old ledger in place.
         */
        @Synchronized set(value) { val next = stored.copy(settingsLedger = value); write(next); stored = next }

    /** True once this device has made its settings choice. */
    var settingsChosen: Boolean
        get() = stored.settingsChosen
        @Synchronized set(value) { stored = stored.copy(settingsChosen = value); write(stored) }

    /** The sync folder's raw path string, or null when none has been set. */
    var syncFolder: String?
        get() = stored.syncFolder
        /**
         * For example, with settingsChosen true, setting the same path keeps it true, while any
         * other path or null makes it false.
         */
        @Synchronized set(value) {
            // A different folder (or none) resets the settings choice; the backup print goes with it
            // when no backup folder of its own is set.
            val changed = value != stored.syncFolder
            // backupPrint is cleared only when the folder changed and no backup folder is set.
            // Otherwise it is kept.
            stored = stored.copy(
                syncFolder = value,
                settingsChosen = stored.settingsChosen && !changed,
                backupPrint = if (changed && stored.backupFolder == null) null else stored.backupPrint,
            )
            write(stored)
        }

    /** Decode a stored sub-object's raw JSON, or null when absent or unreadable. */
    private fun <T> readOr(element: JsonElement?, serializer: KSerializer<T>): T? = element?.let {
        // Any decode failure, not only a malformed shape, reads as null here.
        runCatching { json.decodeFromJsonElement(serializer, it) }.getOrNull()
    }

    /**
     * Decoded once at construction. After that only setBackupLast moves this flow.
     */
    private val _backupStatus = MutableStateFlow(readOr(stored.backupLast, BackupStatus.serializer()))

    /** The last backup attempt's status, or null when none has run. */
    val backupStatus: StateFlow<BackupStatus?> get() = _backupStatus.asStateFlow()

    /** The backup destination folder's raw path string, or null when none has been set. */
    var backupFolder: String?
        get() = stored.backupFolder
        @Synchronized set(value) {
            // A different folder is a different backup story: its print (if any) named a tree that
            // is no longer here.
            stored = stored.copy(
                backupFolder = value,
                backupPrint = if (value != stored.backupFolder) null else stored.backupPrint,
            )
            write(stored)
        }

    /** How many written generations a backup folder keeps. */
    var backupKeep: Int
        get() = stored.backupKeep
        @Synchronized set(value) { stored = stored.copy(backupKeep = value); write(stored) }

    /** The backup schedule — a default plan until one is saved, or when the stored one cannot be read. */
    val backupPlan: BackupPlan
        get() = readOr(stored.backupPlan, BackupPlan.serializer()) ?: BackupPlan()

    /**
     * The plan is stored as raw JSON, and backupPlan decodes it again on every read.
     */
    @Synchronized
    fun setBackupPlan(plan: BackupPlan, now: Long) {
        // Saving the plan also stamps `now` as the last scheduled time, in the same write.
        stored = stored.copy(
            backupPlan = json.encodeToJsonElement(BackupPlan.serializer(), plan),
            backupLastScheduled = now,
        )
        write(stored)
    }

    /** The last backup attempt's status, or null when none has run. */
    val backupLast: BackupStatus? get() = _backupStatus.value

    /** The print stored with the last backup attempt. */
    val backupPrint: String? get() = stored.backupPrint

    /** Persist one attempt's complete outcome — status and print move as ONE write. */
    @Synchronized
    fun setBackupLast(status: BackupStatus, print: String?) {
        stored = stored.copy(
            backupLast = json.encodeToJsonElement(BackupStatus.serializer(), status),
            backupPrint = print,
        )
        write(stored)
        // The flow changes only after the write returns, so observers never see a status that
        // failed to persist.
        _backupStatus.value = status
    }

    /** When the backup schedule last fired, or when its plan was last saved. */
    var backupLastScheduled: Long
        get() = stored.backupLastScheduled
        @Synchronized set(value) { stored = stored.copy(backupLastScheduled = value); write(stored) }

    private fun write(what: Stored) {
        // Writes `what` itself, not `stored`, so a caller can persist a value before adopting it.
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The temp file sits in the same directory, so the move below is a rename within one
        // filesystem. Its name is fixed, and concurrent writers are kept apart only by the
        // @Synchronized callers.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, json.encodeToString(Stored.serializer(), what))
        // An atomic move is all or nothing. Some filesystems cannot promise it, so fall back rather
        // than lose the preference outright.
        try {
            // REPLACE_EXISTING is needed because the target usually exists already.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // This replace is not atomic. A reader may briefly find the file missing or partly
            // replaced.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** What the file holds. */
    @Serializable
    private data class Stored(
        val deviceId: String,
        val syncFolder: String? = null,
        val playback: PlaybackPrefs = PlaybackPrefs(),
        val app: AppPrefs = AppPrefs(),
        val lastSync: SyncReport? = null,
        val share: SharePrefs = SharePrefs(),
        val settingsLedger: List<SyncSetting> = emptyList(),
        val settingsChosen: Boolean = false,
        val backupFolder: String? = null,
        val backupKeep: Int = 5,
        // Raw sub-objects: one shaped by an OLDER version must not nuke the whole file on a bad
        // decode — decode failure reads as "absent" at the accessor, the next save overwrites it.
        val backupPlan: JsonElement? = null,
        val backupLast: JsonElement? = null,
        val backupPrint: String? = null,
        val backupLastScheduled: Long = 0L,
        // The new-library state, kept so it survives the app closing.
        val newLibrary: String? = null,
        val newLibraryAnswered: List<String> = emptyList(),
    )

    /**
     * For example, with COMPUTERNAME blank and the host lookup throwing, the name is "Computer".
     */
    companion object {
        /** This machine's display name: `COMPUTERNAME` first, then the host name, then "Computer". */
        fun computerName(): String =
            System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: "Computer"
    }
}
