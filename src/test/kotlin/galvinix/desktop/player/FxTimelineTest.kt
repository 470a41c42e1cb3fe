/*
 * Drives FxTimeline with FakeMedia and a hand-set clock. The tests cover moving on when a file
 * ends, seeks held until the media is ready, stall and cut-short detection for remote streams,
 * reporting a failure once and reopening after it, and the voice boost equalizer. The open
 * callback records every media created, and media is always the newest one. onEnded, onError,
 * clock and remote read or write the shared test fields.
 */
package galvinix.desktop.player

import galvinix.app.playback.PlayerItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Media that plays nothing: the test moves its position and fires its events. */
private class FakeMedia(val uri: String, val events: FxMedia.Events) : FxMedia {
    /**
     * Records play, pause, seek and dispose in call order; the other properties are plain fields
     * that the test sets.
     */
    val calls = mutableListOf<String>()
    override var rate = 1.0
    override var volume = 1.0
    override var boostDb = 0
    override var equalizer: List<Int> = emptyList()
    override var balance = 0
    override var positionMs = 0L
    override var durationMs = 0L

    override fun play() { calls += "play" }

    override fun pause() { calls += "pause" }

    override fun seek(ms: Long) { calls += "seek $ms" }

    override fun dispose() { calls += "dispose" }
}

class FxTimelineTest {
    /**
     * The timeline's clock, advanced by hand to time stalls.
     */
    private var now = 0L
    private val opened = mutableListOf<FakeMedia>()
    private val errors = mutableListOf<String>()
    private var ends = 0
    private var remote = false

    private val timeline = FxTimeline(
        open = { uri, events -> FakeMedia(uri, events).also { opened += it } },
        onEnded = { ends++ },
        onError = { errors += it },
        clock = { now },
        remote = { remote },
    )

    /**
     * After a file change this is the newly opened media, not the disposed one.
     */
    private val media get() = opened.last()

    private fun load(vararg uris: String, index: Int = 0, ms: Long = 0) =
        timeline.setItems(uris.map(::PlayerItem), index, ms)

    @Test
    fun `an ended file moves on to the next, and the last one ends the book`() {
        load("a", "b")
        timeline.speed = 1.5f
        timeline.play()
        media.events.ready()
        // play before ready is held back and only reaches the media once ready fires.
        assertEquals(listOf("play"), media.calls)
        val first = media
        first.events.ended()
        assertEquals("b", media.uri)
        assertEquals(1, timeline.currentItemIndex)
        // The ended file is disposed before the next one is opened.
        assertEquals(listOf("play", "dispose"), first.calls)
        // The next file gets the settings and plays on once it is ready.
        media.events.ready()
        assertEquals(1.5, media.rate)
        assertEquals(listOf("play"), media.calls)
        // A late event of the closed file changes nothing.
        first.events.ended()
        // The disposed file's late ended event does not count as the book ending.
        assertEquals(0, ends)
        media.events.ended()
        assertEquals(1, ends)
        assertFalse(timeline.isPlaying)
        // Playing again starts the book over.
        timeline.play()
        assertEquals("a", media.uri)
    }

    @Test
    fun `a seek waits for the media and is reported until the engine gets there`() {
        load("a", "b", ms = 5_000)
        // Before any media is ready, the load position is reported.
        assertEquals(5_000, timeline.positionMs)
        timeline.seekTo(0, 8_000)
        // A seek within the current file does not open a new media.
        assertEquals(1, opened.size)
        assertEquals(8_000, timeline.positionMs)
        media.events.ready()
        assertEquals(listOf("seek 8000"), media.calls)
        // The engine still reports 0 after the seek, so the target stays the reported position
        // until the media moves.
        assertEquals(8_000, timeline.positionMs)
        media.positionMs = 8_200
        assertEquals(8_200, timeline.positionMs)
        // A seek into another file opens it at the place.
        timeline.seekTo(1, 3_000)
        assertEquals("b", media.uri)
        assertEquals(3_000, timeline.positionMs)
    }

    @Test
    fun `a remote stream that stands still is reported stalled after its timeout`() {
        remote = true
        load("http://x/a")
        timeline.play()
        media.events.ready()
        // The first tick records position 100. It stays unchanged until exactly STALL_MS later,
        // when STALLED is reported and the media paused.
        media.positionMs = 100
        timeline.tick()
        now += FxTimeline.STALL_MS - 1
        timeline.tick()
        assertEquals(emptyList(), errors)
        now += 1
        timeline.tick()
        assertEquals(listOf(FxTimeline.STALLED), errors)
        assertFalse(timeline.isPlaying)
        assertEquals("pause", media.calls.last())
        // Local files never stall.
        remote = false
        load("a")
        timeline.play()
        media.events.ready()
        timeline.tick()
        now += 60_000
        timeline.tick()
        // Sixty seconds without movement adds no error for a local file.
        assertEquals(1, errors.size)
    }

    @Test
    fun `a remote stream that ends before its length was cut short`() {
        remote = true
        load("http://x/a", "http://x/b")
        timeline.play()
        media.events.ready()
        media.durationMs = 3_600_000
        media.positionMs = 3_500_000
        // The stream ends 100 000 ms before its 3 600 000 ms length, so this is reported as
        // CUT_SHORT rather than moving on to b.
        media.events.ended()
        assertEquals(listOf(FxTimeline.CUT_SHORT), errors)
        assertEquals(0, timeline.currentItemIndex)
    }

    @Test
    fun `a failure is reported once and the next play reopens the file where it failed`() {
        load("a", "b", index = 1)
        timeline.play()
        media.events.ready()
        media.positionMs = 3_000
        media.events.failed("MEDIA_ERROR")
        // The second failure of the same media is not reported again.
        media.events.failed("MEDIA_ERROR")
        assertEquals(listOf("MEDIA_ERROR"), errors)
        assertFalse(timeline.isPlaying)
        // play opens b afresh at the 3000 ms where it failed, then seeks there and plays once
        // ready.
        timeline.play()
        assertEquals(2, opened.size)
        assertEquals("b", media.uri)
        assertEquals(3_000, timeline.positionMs)
        media.events.ready()
        assertEquals(listOf("seek 3000", "play"), media.calls)
        assertTrue(timeline.isPlaying)
    }

    @Test
    fun `boosting voices lifts the speech bands over the chosen curve, and off gives the curve back`() {
        load("a")
        timeline.equalizer = listOf(3, 2, 0, -1, -3)
        timeline.voiceBoost = true
        media.events.ready()
        // With the boost on, the middle bands 0 and -1 become 3 and 3; the outer bands keep 3, 2
        // and -3.
        assertEquals(listOf(3, 2, 3, 3, -3), media.equalizer)
        // The timeline still reports the chosen curve, not the boosted one.
        assertEquals(listOf(3, 2, 0, -1, -3), timeline.equalizer)
        timeline.voiceBoost = false
        assertEquals(listOf(3, 2, 0, -1, -3), media.equalizer)
    }
}
