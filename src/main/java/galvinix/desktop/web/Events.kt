package galvinix.desktop.web

import galvinix.app.library.LibraryId
import galvinix.app.playback.PlayerEvent
import galvinix.app.playback.PlayerState
import galvinix.app.ui.library.ScanText
import galvinix.app.ui.settings.BackupStatusDto
import galvinix.app.ui.sharing.CodeEventDto
import galvinix.app.ui.sharing.EngineEventDto
import galvinix.app.ui.sharing.EngineStateDto
import galvinix.app.ui.sharing.ShareSettingsDto
import galvinix.app.ui.sharing.WaitingDto
import galvinix.desktop.DesktopApp
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString

/**
 * Broadcasts desktop state to every open web page. Each engine's flow is collected once; on
 * change the current DTO is encoded and fanned out to all subscribers over server-sent
 * events.
 */
class Events(
    internal val app: DesktopApp,
    /** Tracks connected pages through joined() and left(). */
    val presence: Presence = Presence(),
    private val keepAliveMs: Long = 15_000,
) {
    // Copy-on-write, so publish() can iterate while pages join and leave.
    private val streams = CopyOnWriteArrayList<Stream>()
    /**
     * Written by close() and read by servlet threads in handle().
     */
    @Volatile private var closed = false

    fun start(scope: CoroutineScope) {
        // Player state goes through the throttle; a held-back state is published late.
        val throttle = PlayerThrottle()
        jobs += scope.launch {
            var late: Job? = null
            app.playback.controller.state.collect { s ->
                late?.cancel()
                if (throttle.allow(s)) {
                    publish("player", player(s))
                } else {
                    // Launched inside the collecting coroutine, so cancelling that job in close()
                    // also cancels a pending late publish.
                    late = launch {
                        delay(LATE_MS)
                        publish("player", player(s))
                    }
                }
            }
        }
        jobs += scope.launch {
            // Emits only once both flows have a value; the pair is ignored and scan() reads the
            // current values.
            combine(app.jobs.scan, app.jobs.scanError, ::scanPair).collect(ScanCollector(this@Events))
        }
        // drop(1) skips the first emission, so only later changes are published; a page gets its
        // starting player, scan and sync state from handle().
        jobs += scope.launch { app.jobs.syncing.drop(1).collect(SyncingCollector(this@Events)) }
        jobs += scope.launch { app.settings.app.drop(1).collect(AppPrefsCollector(this@Events)) }
        jobs += scope.launch { app.settings.playback.drop(1).collect(PlaybackPrefsCollector(this@Events)) }
        jobs += scope.launch {
            val repo = app.repo
            merge(
                *listOf(
                    repo.books(),
                    repo.allProgress(),
                    repo.readMarks(),
                    repo.allCovers(),
                    repo.allDescriptions(),
                    repo.descriptionChoices(),
                    repo.confirmations(),
                    repo.ratings(),
                    repo.ownRatings(),
                ).map { flow -> flow.drop(1).map { } }.toTypedArray(),
            ).onEach { publish("player", player()) }.collect(LibraryChangesCollector(this@Events))
        }
        // A shared active library announces its own book and mark changes.
        jobs += scope.launch {
            app.libraries.active.transformLatest { sharedLibraryChangesLatest(this, it) }.collect(SharedLibraryChangesCollector(this@Events))
        }
        // Refresh the player view when the active library changes.
        jobs += scope.launch {
            // Mapping to the id does not filter repeats, so every emission of active, including
            // the first, republishes.
            app.libraries.active.flatMapLatest { library -> flowOf(library.id) }
                .collect { publish("player", player()) }
        }
        // Known libraries with their names and reach, the active one, discovered peers and the
        // search state; `was` remembers the active library last seen.
        jobs += scope.launch {
            val known = app.libraries.known.transformLatest { LatestLibrariesTransform()(this, it) }
            // Without discovery an empty list stands in, so the combine below still emits.
            val found = app.sharing.discovery?.found ?: flowOf(emptyList())
            val was = Ref.ObjectRef<LibraryId>().apply { element = app.libraries.active.value.id }
            combine(known, app.libraries.active, found, app.sharing.store.searching) { k, a, f, searching ->
                SearchCombineTransform()(k, a, f, searching)
            }.distinctUntilChanged().drop(1).collect(LibrariesChangedCollector(this@Events, was))
        }

        jobs += scope.launch {
            app.playback.controller.events.filterIsInstance<PlayerEvent.Finished>()
                .collect { publish("player", player()) }
        }

        // Sharing: one flow per event kind, each encoded to its own event name.
        jobs += scope.launch {
            val s = app.sharing
            merge(
                s.engine.state.drop(1).map { "sharing.state" to Web.json.encodeToString(EngineStateDto.map(it)) },
                s.engine.note.drop(1).map { "sharing.event" to Web.json.encodeToString(EngineEventDto.map(it)) },
                app.settings.share.drop(1).map { "sharing.settings" to Web.json.encodeToString(ShareSettingsDto(it.name, !it.enabled)) },
                s.waiting.drop(1).map { "sharing.waiting" to Web.json.encodeToString(WaitingDto.map(it)) },
                s.store.code.drop(1).map { "sharing.code" to Web.json.encodeToString(CodeEventDto.map(it)) },
            ).collect { (event, wire) -> publish(event, wire) }
        }

        // Whole-file backup / restore progress.
        jobs += scope.launch {
            app.settings.backupStatus.drop(1).collect { publish("settings.backup", Web.json.encodeToString(BackupStatusDto.serializer(), BackupStatusDto.map(it))) }
        }
        jobs += scope.launch { app.loads.offers.drop(1).onEach { publish("player", player()) }.collect(LoadOffersCollector(this@Events)) }
        jobs += scope.launch { app.settings.newLibrary.drop(1).onEach { publish("player", player()) }.collect(NewLibraryCollector(this@Events)) }

        // Republish whenever reachability flips; the pass lines follow as `jobs`.
        jobs += scope.launch { app.online.changes.collect { publish("online", it.toString()) } }
        jobs += scope.launch { app.online.changes.collect(OnlineChangesCollector(this@Events)) }

        // Poll presence every 250 ms; when it reports, pause playback if the on-close
        // preference is "PAUSE".
        jobs += scope.launch {
            while (isActive) {
                delay(250)
                if (presence.tick() &&
                    app.settings.app.value.onClose == "PAUSE") app.playback.on {
                        // Pauses only when something is playing or queued next.
                        if (state.value.isPlaying || state.value.upNext != null) pause()
                    }
            }
        }
    }

    private val jobs = ArrayList<Job>()

    /** Call from a servlet thread to block streaming events until disconnect or [close]. */
    fun handle(sink: EventSink) {
        val stream = Stream()
        // Registered before the initial snapshot, so changes made while it is being sent are
        // queued rather than missed.
        streams += stream
        presence.joined()
        try {
            if (!sink.send("player", player())) return
            if (!sink.send("scan", scan())) return
            if (!sink.send("sync", sync())) return
            // jobs() suspends, so this servlet thread blocks until it returns.
            if (!sink.send("jobs", runBlocking { jobs() })) return
            while (!closed) {
                // The poll returns null after keepAliveMs with no event, and a ping is sent
                // instead; a failed ping or send ends the stream. A close() is noticed only after
                // the current poll returns.
                val event = stream.queue.poll(keepAliveMs, TimeUnit.MILLISECONDS)
                if (event == null) { if (!sink.ping()) return }
                else if (!sink.send(event.first, event.second)) return
            }
        } catch (e: InterruptedException) {
        } finally {
            streams -= stream
            presence.left()
            // A failure here is swallowed so it cannot escape the finally block.
            runCatching { app.loads.pageGone() }
        }
    }

    /** Stops the collectors; blocked streams exit at their next poll timeout. */
    fun close() {
        closed = true
        jobs.forEach { it.cancel() }
    }

    private companion object {
        const val LATE_MS = 1_000L
    }

    /** One server-sent-event stream: a bounded queue drained by the connection thread. */
    private class Stream {
        val queue = LinkedBlockingDeque<Pair<String, String>>(32)
    }

    /** Offer an event to every subscriber, dropping that subscriber's oldest if it lags. */
    internal fun publish(event: String, data: String) {
        for (s in streams) {
            // A full queue never blocks the publisher: the oldest queued event is discarded until
            // the new one fits, so a page that falls 32 events behind loses its oldest ones.
            while (!s.queue.offerLast(event to data)) s.queue.pollFirst()
        }
    }

    // --- DTO encoding (delegated to the shared :app DTO layer) ---

    internal fun player(s: PlayerState? = null): String =
        Web.json.encodeToString(PlayerDto.serializer(), playerNow(app))
    internal fun scan(): String {
        val t = app.texts()
        val s = app.jobs.scan.value
        val e = app.jobs.scanError.value?.let { t.get(it.key, it.rootName) }
        // With no scan state the text is null and done and total are 0.
        return Web.json.encodeToString(ScanEvent.serializer(), ScanEvent(s?.let { ScanText.of(it, t) }, s?.done ?: 0, s?.total ?: 0, e))
    }
    internal suspend fun jobs(): String {
        val t = app.texts()
        return Web.json.encodeToString(
            JobsEvent.serializer(),
            JobsEvent(
                passDto(app, t, PassKind.COVERS),
                passDto(app, t, PassKind.DESCRIPTIONS),
                passDto(app, t, PassKind.RATINGS),
            ),
        )
    }
    internal fun sync(): String =
        Web.json.encodeToString(SyncEvent.serializer(), SyncEvent(app.jobs.syncing.value, syncBand(app, app.texts())))
}
