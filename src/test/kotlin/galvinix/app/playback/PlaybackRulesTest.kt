/*
 * Checks the pure playback rules: equalizer lookup and custom-curve edits, snapping of skip, night
 * and balance prefs, choosing the next book from the queue or the series, per-day listening time,
 * and when pauses become stops.
 */
package galvinix.app.playback

import galvinix.app.data.StopEntity
import galvinix.app.library.LibraryId
import galvinix.app.stats.ListeningMeter
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlaybackRulesTest {
    @Test
    fun equalizerEditsKeepTheCustomSlotAndCurvesClean() {
        val p = PlaybackPrefs(customGains = listOf(5, 5, 5, 5, 5))
        assertEquals(EqProfile.FLAT, Equalizer.effective("nope", p.copy(equalizer = "gone")))
        assertEquals(EqProfile.VOICE, Equalizer.effective("voice", p.copy(equalizer = "warm")))
        // Unsaved custom gains would be lost by a copy.
        assertTrue(EqualizerEdits.overwritesCustom(p))
        // The trimmed name Mine is saved; saving again as mine is refused with the second flag
        // set, since the name matches ignoring case, and a blank name is refused with neither flag
        // set.
        val (saved, result) = EqualizerEdits.trySave(p, " Mine ", replace = false)
        assertEquals(EqualizerEdits.SaveResult(true, false), result)
        assertEquals("Mine", saved.customName)
        assertFalse(EqualizerEdits.overwritesCustom(saved))
        assertEquals(EqualizerEdits.SaveResult(false, true), EqualizerEdits.trySave(saved, "mine", false).second)
        assertEquals(EqualizerEdits.SaveResult(false, false), EqualizerEdits.trySave(saved, "  ", true).second)
        val copied = EqualizerEdits.copyToCustom(saved, EqProfile.WARM, "Warm")
        assertEquals(EqProfile.WARM.gains, copied.customGains)
        assertEquals(listOf(5, 5, 5, 5, 5), EqualizerEdits.load(copied, "Mine").customGains)
        assertEquals("", EqualizerEdits.delete(saved, "Mine").customName)

        // Cleaning turns an unknown equalizer into flat, clamps gains to ±12 and pads them to five
        // bands, trims curve names, and drops blank names and later names that are equal ignoring
        // case.
        val cleaned = EqualizerEdits.clean(
            p.copy(
                equalizer = "loud",
                customGains = listOf(40, -40),
                savedCurves = listOf(SavedCurve(" A ", listOf(99)), SavedCurve("a", emptyList()), SavedCurve(" ", emptyList())),
            ),
        )
        assertEquals("flat", cleaned.equalizer)
        assertEquals(listOf(12, -12, 0, 0, 0), cleaned.customGains)
        assertEquals(listOf(SavedCurve("A", listOf(12, 0, 0, 0, 0))), cleaned.savedCurves)
    }

    @Test
    fun prefsSnapToTheirSteps() {
        // 290 snaps to the 300 step, and a value beyond the last step snaps to 1800.
        assertEquals(300, SkipSteps.SECONDS[SkipSteps.indexOf(290)])
        assertEquals(1800, SkipSteps.SECONDS[SkipSteps.indexOf(99_999)])
        // Minutes wrap around the day, so −10 becomes 1440 − 10 = 1430.
        assertEquals(1430, NightSchedule.minute(-10))
        assertEquals(30, NightSchedule.length(35))
        // The window from 22:00 to 06:00 crosses midnight, so 23:00 and 01:00 are inside it and
        // noon is not.
        assertTrue(NightSchedule.inWindow(23 * 60, 22 * 60, 6 * 60))
        assertTrue(NightSchedule.inWindow(60, 22 * 60, 6 * 60))
        assertFalse(NightSchedule.inWindow(12 * 60, 22 * 60, 6 * 60))
        assertEquals(-100, Balance.clamp(-150))
    }

    @Test
    fun theQueueComesFirstThenTheSeries() {
        val books = listOf(book("a", "S", "1"), book("b", "S", "2.5"), book("c", "S", "3"), book("q")).map { it.book }
        // The ending book a is skipped in the queue, so q comes next.
        assertEquals("q", BookQueue.next(listOf("a", "q"), "a", books, emptySet(), emptySet(), true)?.bookKey)
        assertEquals("b", BookQueue.next(emptyList(), "a", books, emptySet(), emptySet(), true)?.bookKey)
        // Book b, given in the fourth argument, is passed over for c.
        assertEquals("c", BookQueue.next(emptyList(), "a", books, setOf("b"), emptySet(), true)?.bookKey)
        assertNull(BookQueue.next(emptyList(), "a", books, emptySet(), emptySet(), false))
        // At the series' end, a begun earlier book of it goes on.
        assertEquals("a", BookQueue.next(emptyList(), "c", books, emptySet(), setOf("a"), true)?.bookKey)

        val inLibrary = setOf("a", "b", "c")
        val queue = listOf("a", "x", "b", "c")
        // 2 is b's index in the full queue, counting x even though it is not in the library.
        assertEquals(2, BookQueue.place(queue, "b", inLibrary))
        // z is dropped, and x, which is not in the library, ends up last.
        assertEquals(listOf("c", "b", "a", "x"), BookQueue.arrange(queue, listOf("c", "a", "z"), inLibrary, "b"))
    }

    @Test
    fun listeningTimeIsCountedPerDayWithoutSleepGaps() {
        var now = 0L
        var day = LocalDate.of(2026, 1, 1)
        val written = mutableListOf<Pair<LocalDate, Long>>()
        val meter = ListeningMeter({ now }, { day }) { d, ms -> written += d to ms }
        fun tick(ms: Long, playing: Boolean = true) {
            now += ms
            meter.tick(playing)
        }
        tick(0)
        repeat(3) { tick(1_000) }
        tick(3_600_000) // the machine slept
        tick(1_000)
        day = day.plusDays(1)
        tick(1_000)
        tick(1_000, playing = false)
        // Day one gets 3 000 + 1 000 with the hour gap left out; day two gets only the 1 000
        // before the paused tick, which adds nothing.
        assertEquals(listOf(LocalDate.of(2026, 1, 1) to 4_000L, day to 1_000L), written)
    }

    @Test
    fun pausesBecomeStopsOnceLongEnough() {
        var now = 0L
        val stops = mutableListOf<StopEntity>()
        // With stopDelaySec 30, a 10 second pause makes no stop but a 60 second one does; the
        // chapter lambda always gives 2.
        val trace = SmartTrace({ _, s -> stops += s }, { now }, "dev", { 2 }, stopDelaySec = 30, settleMin = 3)
        val lib = LibraryId.LOCAL
        trace.paused(lib, "b", 1_000)
        now += 10_000
        trace.started(lib, "b", 1_000)
        assertTrue(stops.isEmpty())
        trace.paused(lib, "b", 5_000)
        now += 60_000
        trace.started(lib, "b", 5_000)
        // The stop keeps the paused position and the time of the pause, 10 000, not the time of
        // the resume.
        assertEquals(StopEntity(0, "b", 5_000, 2, 10_000, "dev", settled = false), stops.single())
        trace.paused(lib, "b", 7_000)
        now += 3 * 60_000
        trace.tick()
        // After three minutes paused, the tick reports the pause at 7 000 as a second, settled
        // stop, and left adds none.
        assertTrue(stops.last().settled)
        trace.left()
        assertEquals(2, stops.size)
    }
}
