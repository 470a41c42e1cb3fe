package galvinix.desktop.player

import galvinix.app.data.ChapterList
import galvinix.app.data.LibraryRepository
import galvinix.app.library.Libraries
import galvinix.app.library.LocalLibrary
import galvinix.app.playback.BookQueue
import galvinix.app.playback.LibraryStopSink
import galvinix.app.playback.PlayerController
import galvinix.app.playback.PlayerPort
import galvinix.app.playback.SmartTrace
import galvinix.app.share.RemoteGuard
import galvinix.app.stats.ListeningMeter
import galvinix.desktop.DesktopSettings
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DesktopPlayback(
    repo: LibraryRepository,
    internal val settings: DesktopSettings,
    muted: Boolean = false,
    port: ((onEnded: () -> Unit, onError: (String) -> Unit) -> PlayerPort)? = null,
    private val libraries: Libraries = Libraries(LocalLibrary(repo)),
    relay: () -> PlayerRelay = { PlatformPlayer() },
    // false when JavaFX can't be used: playback goes to NoPlayer and no
    // player store is handed out.
    val canPlay: Boolean = true,
) {
    // Single-threaded context every controller call runs on.
    private val thread = Dispatchers.Default.limitedParallelism(1)
    // SupervisorJob keeps one failing child, such as a collector or the ticker, from cancelling
    // the rest of the controller's work.
    private val scope = CoroutineScope(SupervisorJob() + thread)

    // Player callbacks are relaunched onto the scope so the controller is only touched on its own
    // thread. These two must be declared before player, which receives them during construction;
    // controller is read only when they fire.
    private val onEnded: () -> Unit = { scope.launch { controller.onEnded() } }
    private val onError: (String) -> Unit = { message ->
        scope.launch { controller.onError(message) }
    }
    // Store writes run here; leave() and close() wait for them to finish.
    private val writes = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val player: PlayerPort = when {
        !canPlay -> NoPlayer
        port != null -> port(onEnded, onError)
        else -> FxPlayer(onEnded, onError, muted, relay)
    }
    // The store is null when canPlay is false, so NoPlayer sessions persist nothing through a
    // player store.
    val controller = PlayerController(
        player = player,
        store = { if (canPlay) libraries.byId(it)?.playerStore() else null },
        prefs = { settings.playback.value },
        clock = { System.currentTimeMillis() },
        scope = scope,
        writes = writes,
        pushGate = RemoteGuard.held(libraries),
        // picks the book after `ending` from the book queue prefs and the
        // holding library's books, read marks and progress
        next = { id, ending ->
            libraries.byId(id)?.let { target ->
                val p = settings.playback.value
                // Each flow is read once via first(), so the pick uses a snapshot. An unknown
                // library id yields null.
                BookQueue.next(
                    active = p.bookQueue,
                    ending = ending,
                    books = target.books.books().first(),
                    finished = target.marks.readMarks().first().map { it.bookKey }.toSet(),
                    started = BookQueue.startedKeys(target.marks.allProgress().first()),
                    onEnd = p.queueSeries,
                )
            }
        },
        // removes the book from the book queue
        onPlayStart = { ref -> settings.update { it.copy(bookQueue = it.bookQueue - ref.key) } },
        // persists a gain change in the playback prefs
        onGain = { db -> settings.update { p -> p.copy(boostDb = db) } },
    )

    // Listening time is written on the writes scope, so leave() and close() wait for it too.
    internal val meter = ListeningMeter(
        { System.currentTimeMillis() },
        { LocalDate.now() },
    ) { day, ms -> writes.launch { repo.addListening(day, ms) } }

    init {
        // The tuning is seeded from the current prefs here; the collector below applies later
        // changes.
        val smart = SmartTrace(
            LibraryStopSink({ libraries.byId(it)?.marks }, writes),
            { System.currentTimeMillis() },
            device = settings.deviceId,
            // chapter index of a position in the current book
            chapterIx = { pos ->
                ChapterList.indexAt(controller.state.value.chapters, pos)
            },
            stopDelaySec = settings.playback.value.stopDelaySec,
            settleMin = settings.playback.value.settleMin,
        )
        controller.setTrace(smart)

        // keeps the trace's tuning in step with the playback prefs
        scope.launch {
            settings.playback.collect { p ->
                smart.stopDelaySec = p.stopDelaySec
                smart.settleMin = p.settleMin
            }
        }
    }

    // pushes the playback prefs into the FX player on every change
    init {
        scope.launch {
            settings.playback.collect { p ->
                (player as? FxPlayer)?.setPrefs(p.smartSpeed, p.voiceBoost)
            }
        }
    }

    // once a second: controller, listening meter and player ticks
    init {
        // The tick runs on the controller thread, so it never interleaves with other controller
        // calls. The period is one second plus the tick's own time.
        scope.launch {
            while (isActive) {
                controller.tick()
                meter.tick(controller.state.value.isPlaying)
                (player as? Ticking)?.tick()
                delay(1000)
            }
        }
    }

    init {
        scope.launch { RemoteGuard.watch(controller, libraries) }
        // controller events: failure toasts and the book picker, handled in order
        scope.launch {
            // Events are handled one at a time; showPlayPicker suspends, so later events wait
            // until the picker closes.
            controller.events.collect { event ->
                when (event) {
                    is StartBookFailedEvent ->
                        Toast.show(App.loadBookFailMsg(event.name, event.failure))
                    is ResumeBookFailedEvent ->
                        Toast.show(App.resumeFailMsg(event.failure))
                    is AdvanceStalledEvent -> Toast.show(App.advanceStalledMsg)
                    is ShowBookPickerEvent -> {
                        if (event.fromPress) {
                            Toast.show(App.nextBookPickReason(event.queueCount, event.libraryBooks))
                        }
                        movePlay(event.groups) { it() }
                        if (event.groups.size == 1 &&
                            event.groups.single().books.size == 1
                        ) {
                            Toast.show(
                                App.nextBookNeedMoreMsg(event.groups.single().books.single().name),
                            )
                        }
                        val pick = showPlayPicker(Overlays.state, event.groups)
                        // A null pick means the picker was dismissed and no book starts.
                        if (pick != null) controller.startBook(
                            pick,
                            libraryId = event.libraryId,
                        )
                    }
                }
            }
        }
    }

    // Runs block on the controller's thread.
    suspend fun <T> on(block: PlayerController.(PlayerController) -> T): T = withContext(thread) {
        controller.block(controller)
    }

    // Unloads the book, then waits for the pending store writes.
    suspend fun leave() {
        // Unloading first makes its store writes start before the wait below.
        on { unload() }
        awaitWrites()
    }

    // Waits until the writes scope has no running children left.
    private suspend fun awaitWrites() {
        // Joining may let further writes launch, so the children are re-read until none remain.
        while (true) {
            val running = writes.coroutineContext[Job]!!.children.toList()
            if (running.isEmpty()) return
            running.forEach { it.join() }
        }
    }

    // Pauses, shuts the player down, waits for the pending store writes,
    // clears the player's items and cancels the scope.
    suspend fun close() {
        // Pause and onAppLeft run first so their writes are queued before awaitWrites.
        on {
            pause()
            onAppLeft()
        }
        withContext(thread) {
            (player as? FxPlayer)?.shutdown()
        }
        awaitWrites()
        player.setItems(emptyList(), 0, 0)
        // Cancelling stops the ticker and collectors; the writes scope is left as it is.
        scope.cancel()
    }
}
