/*
 * Drives PlayerController against a fake player and a real library database, checking resume,
 * seeking across files, saved progress, sleep timers, the night window, up-next, errors and
 * notices, and per-book equalizer and speed. The controller runs in a scope on one dedicated
 * thread, and every call from the test goes through that same thread, so the two take turns.
 * Progress writes run in a separate IO scope, which saved() drains before reading. The clock and
 * prefs are plain variables that the test moves forward or replaces.
 */
package galvinix.app.playback

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository
import galvinix.app.data.ProgressEntity
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.desktop.data.DesktopDatabase
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** A player that plays nothing: the test moves its position. */
class FakePort : PlayerPort {
    override var speed = 1f
    override var skipSilence = false
    override var boostDb = 0
    override var volume = 1f
    override var equalizer: List<Int> = emptyList()
    override var balance = 0
    /**
     * Tests set positionMs, currentItemIndex and isPlaying directly to stand in for playback
     * moving or stopping.
     */
    override var positionMs = 0L
    override var currentItemIndex = 0
    override var isPlaying = false
    var items: List<PlayerItem> = emptyList()

    override fun setItems(items: List<PlayerItem>, startIndex: Int, startMs: Long) {
        this.items = items
        currentItemIndex = startIndex
        positionMs = startMs
        isPlaying = false
    }

    override fun play() { isPlaying = true }

    override fun pause() { isPlaying = false }

    /**
     * A seek takes a file index and an offset inside that file, not a position in the book.
     */
    override fun seekTo(index: Int, ms: Long) {
        currentItemIndex = index
        positionMs = ms
    }
}

/** A book of two one-minute files. */
fun book(key: String, series: String? = null, sequence: String? = null) = BookWithFiles(
    BookEntity(key, 1, key, "folder", "Title $key", series = series, sequence = sequence, durationSec = 120.0),
    (0..1).map { AudioFileEntity(key, "$it.mp3", "file:/$key/$it.mp3", it, 1, 60.0, it * 60.0, mtime = 0) },
)

class PlayerControllerTest {
    @TempDir
    lateinit var dir: Path

    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    private val repo by lazy {
        // First use scans the three books into a new root, so every test starts with them stored.
        LibraryRepository(db.library()).also { r -> runBlocking { r.upsertScan(r.addRoot("file:/", "lib"), books) } }
    }

    // The library's store, refusing writes while failing.
    @Volatile private var failing = false
    // Only saveProgress honours failing, and check throws IllegalStateException, which later shows
    // up as the REMOTE_FAILED notice.
    private val store by lazy {
        object : PlayerStore {
            override suspend fun bookOnce(key: String) = repo.bookOnce(key)

            override suspend fun progressOnce(bookKey: String) = repo.progressOnce(bookKey)

            override suspend fun saveProgress(progress: ProgressEntity) {
                check(!failing) { "offline" }
                repo.saveProgress(progress)
            }
        }
    }
    // SupervisorJob keeps one failed write from cancelling the scope, so later writes still run.
    private val writes = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One thread serves both the controller's scope and on(), so test calls and controller
    // coroutines take turns.
    private val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + thread)
    private val port = FakePort()
    private val books = listOf(book("b1", "S", "1"), book("b2"), book("b3", "S", "2"))
    private var now = 1_000_000L
    // Volatile because the controller thread reads it while the test and the onPlayStart and
    // onGain callbacks replace it.
    @Volatile private var prefs = PlaybackPrefs()
    // Only the local library has a store; next applies the BookQueue rules to the prefs' queue,
    // and starting a book removes it from that queue.
    private val c by lazy {
        PlayerController(
        player = port,
        store = { if (it == LibraryId.LOCAL) store else null },
        prefs = { prefs },
        clock = { now },
        scope = scope,
        writes = writes,
        pushGate = { false },
        next = { _, ending ->
            BookQueue.next(prefs.bookQueue, ending, books.map { it.book }, emptySet(), emptySet(), prefs.queueSeries)
        },
        onPlayStart = { ref -> prefs = prefs.copy(bookQueue = prefs.bookQueue - ref.key) },
        onGain = { db -> prefs = prefs.copy(boostDb = db) },
        )
    }

    @AfterTest
    fun close() {
        scope.cancel()
        thread.close()
        db.close()
    }

    // The progress stored once the pending writes are done.
    private fun saved(key: String = "b1"): ProgressEntity? = runBlocking {
        // The children of the writes scope are the pending progress writes, and joining them makes
        // the read see the last one.
        writes.coroutineContext[Job]!!.children.forEach { it.join() }
        repo.progressOnce(key)
    }

    private fun store(p: ProgressEntity) = runBlocking { repo.saveProgress(p) }

    // Runs the block on the controller's thread and waits for its result.
    private fun <T> on(block: PlayerController.() -> T): T = runBlocking(thread) { c.block() }

    private fun awaitState(what: (PlayerState) -> Boolean): PlayerState =
        runBlocking { withTimeout(5_000) { c.state.first(what) } }

    private fun loaded(key: String = "b1", play: Boolean = false): PlayerState {
        on { load(BookRef(LibraryId.LOCAL, key), play) }
        return awaitState { it.bookKey == key }
    }

    // Each second moves the clock by 1 000 ms before calling tick, so timers see elapsed time.
    private fun tick(seconds: Int = 1) = repeat(seconds) {
        now += 1_000
        on { tick() }
    }

    @Test
    fun loadResumesAtTheSavedPositionInTheRightFile() {
        store(ProgressEntity("b1", 90_000, 1, 1.5f, false, 1, equalizer = "voice"))
        // 90 000 ms lies in the second file, which starts at 60 000, so the player gets file 1 at
        // 30 000.
        val s = loaded()
        assertEquals(1, port.currentItemIndex)
        assertEquals(30_000, port.positionMs)
        assertEquals(listOf("file:/b1/0.mp3", "file:/b1/1.mp3"), port.items.map { it.uri })
        assertEquals(90_000, s.positionMs)
        assertEquals(1, s.chapterIndex)
        assertEquals(120_000, s.durationMs)
        // The book's own speed and equalizer come with it.
        assertEquals(1.5f, port.speed)
        assertEquals(EqProfile.VOICE.gains, port.equalizer)
        assertFalse(s.isPlaying)

        // A finished book starts over.
        store(ProgressEntity("b2", 120_000, 1, null, true, 1))
        assertEquals(0, loaded("b2").positionMs)
    }

    @Test
    fun aMissingBookIsReportedAndLeavesThePlayerAlone() {
        loaded()
        // Queued on the controller thread before the start, so it hears the failure.
        val event = scope.async { withTimeout(5_000) { c.events.first() } }
        on { startBook("gone", LibraryId.LOCAL) }
        // NO_BOOK is the reason given for a key the store does not have.
        assertEquals(PlayerEvent.StartBookFailed("gone", PlayerController.NO_BOOK), runBlocking { event.await() })
        assertEquals("b1", c.state.value.bookKey)
    }

    @Test
    fun seekCrossesFileBoundaries() {
        loaded()
        // 70 000 lies 10 000 ms into the second file.
        on { seek(70_000) }
        assertEquals(1 to 10_000L, port.currentItemIndex to port.positionMs)
        // Skipping back 20 seconds from 70 000 lands on 50 000, back in the first file.
        on { skip(-20) }
        assertEquals(0 to 50_000L, port.currentItemIndex to port.positionMs)
        // The player moving into the next file on its own counts from that file's start.
        port.currentItemIndex = 1
        port.positionMs = 500
        assertEquals(60_500, on { positionMs() })
        // Just past a chapter's start, "previous" goes to the chapter before.
        on { previousChapter() }
        // 60 500 is 500 ms into chapter 1, so previous goes to chapter 0 at 0.
        assertEquals(0, on { positionMs() })
        on { seek(500_000) }
        assertEquals(120_000, on { positionMs() })
    }

    @Test
    fun pauseWritesProgress() {
        loaded(play = true)
        port.positionMs = 12_000
        on { pause() }
        assertFalse(c.state.value.isPlaying)
        val saved = saved()!!
        assertEquals(12_000, saved.positionMs)
        assertEquals(now, saved.updatedAt)
        assertFalse(saved.finished)
    }

    @Test
    fun sleepTimerFadesAndEndsPlayback() {
        prefs = prefs.copy(sleepFadeSec = 30)
        loaded(play = true)
        on { startSleepTimer(1) }
        tick(40)
        // One minute less 40 ticks of one second leaves 20 000 ms.
        assertEquals(20_000, c.state.value.sleepRemainingMs)
        // With a 30 second fade, 20 of 30 seconds remain, so the volume shows 67 percent.
        assertTrue(port.volume < 1f && c.state.value.volumePercent == 67)
        tick(20)
        val s = c.state.value
        assertFalse(s.isPlaying || port.isPlaying)
        assertNull(s.sleepRemainingMs)
        // When the timer runs out, playback pauses, the timer clears, volume returns to full and
        // progress is saved.
        assertEquals(1f, port.volume)
        assertTrue(saved() != null)
    }

    @Test
    fun sleepToTheChapterEndStopsThere() {
        loaded(play = true)
        port.positionMs = 50_000
        on { startSleepTimerUntilChapterEnd() }
        // Chapter 0 ends at 60 000, which is 10 000 ms after the position.
        assertEquals(10_000, c.state.value.sleepRemainingMs)
        port.positionMs = 59_500
        tick()
        assertTrue(c.state.value.isPlaying)
        port.currentItemIndex = 1
        port.positionMs = 100
        tick()
        // The position is now past the chapter's end, in the second file, so playback stops.
        assertFalse(c.state.value.isPlaying)
    }

    @Test
    fun playingInTheNightWindowStartsTheTimer() {
        val t = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalTime()
        val minute = t.hour * 60 + t.minute
        // The window runs from this minute to the next, wrapping at midnight, so loading falls
        // inside it.
        prefs = prefs.copy(nightSleep = true, nightFromMin = minute, nightToMin = (minute + 1) % 1440, nightSleepMin = 15)
        assertTrue(loaded().nightWaiting)
        on { playPause() }
        val s = c.state.value
        // Playing inside the window starts a 15 minute timer marked as set by the night rule.
        assertEquals(15 * 60_000L to true, s.sleepRemainingMs to s.sleepByNight)
        assertFalse(s.nightWaiting)
    }

    @Test
    fun aBooksEndStartsTheNextFromTheQueueAndRemovesIt() {
        prefs = prefs.copy(bookQueue = listOf("b2"))
        loaded(play = true)
        // The end is reported with the player already stopped.
        port.isPlaying = false
        on { onEnded() }
        val up = awaitState { it.upNext != null }.upNext!!
        assertEquals(BookRef(LibraryId.LOCAL, "b2") to true, up.ref to up.fromQueue)
        // The ended book's progress is saved as finished.
        assertTrue(saved()!!.finished)
        tick(UpNext.SECONDS)
        val s = awaitState { it.bookKey == "b2" }
        assertTrue(s.isPlaying)
        assertEquals(emptyList(), prefs.bookQueue)

        // With the queue empty, the series goes on; a pause holds the countdown.
        loaded("b1", play = true)
        on { onEnded() }
        // b3 carries sequence 2, after b1's 1, in series S.
        assertEquals("b3", awaitState { it.upNext != null }.upNext!!.ref.key)
        on { pause() }
        tick(UpNext.SECONDS)
        // While paused, the countdown never ran out, so b1 stays loaded.
        assertEquals("b1", c.state.value.bookKey)
    }

    @Test
    fun aPlayerErrorBecomesANotice() {
        loaded(play = true)
        port.positionMs = 5_000
        port.isPlaying = false
        on { onError("MEDIA_ERROR") }
        assertEquals("MEDIA_ERROR", c.state.value.error)
        assertEquals(5_000, saved()!!.positionMs)
        on { playPause() }
        assertNull(c.state.value.error)
        assertTrue(port.isPlaying)

        // A write the library refuses, and a hold from outside, leave a notice.
        failing = true
        on { seek(1_000) }
        // The seek's progress write fails, and the failure shows as REMOTE_FAILED.
        assertEquals(PlayerNotice.REMOTE_FAILED, awaitState { it.notice != null }.notice)
        failing = false
        on { hold(PlayerNotice.LIBRARY_UNREACHABLE) }
        assertEquals(PlayerNotice.LIBRARY_UNREACHABLE, c.state.value.notice)
        assertFalse(port.isPlaying)
    }

    @Test
    fun equalizerAndSpeedFollowTheBookThenThePrefs() {
        prefs = prefs.copy(equalizer = "warm", customGains = listOf(20, -20, 3))
        loaded()
        // With no saved progress for b1, the prefs' equalizer applies.
        assertEquals(EqProfile.WARM.gains, port.equalizer)
        on { setBookEqualizer("custom") }
        // The custom curve is clamped to ±12 and padded to five bands.
        assertEquals(listOf(12, -12, 3, 0, 0), port.equalizer)
        assertEquals("custom", saved()!!.equalizer)
        on { setBookEqualizer(null) }
        assertEquals("warm", c.state.value.equalizer)
        // Changed prefs reach the player on the next tick.
        prefs = prefs.copy(equalizer = "bright", balance = -30)
        tick()
        assertEquals(EqProfile.BRIGHT.gains to -30, port.equalizer to port.balance)
        on { setSpeed(9f) }
        // Speed is clamped to 2, and the clamped value is the one saved.
        assertEquals(2f, port.speed)
        assertEquals(2f, saved()!!.speed)
    }
}
