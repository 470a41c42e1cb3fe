/*
 * Checks the text helpers for clock times, short durations, jump sizes and playback speeds, then
 * parseTime. parseTime must give back every value formatTime writes, and it must refuse malformed
 * input with null rather than guess. English plural categories and language-tag fallback are
 * checked as well.
 */
package galvinix.app.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FormatTest {
    @Test
    fun formatsTimesLengthsJumpsAndSpeeds() {
        // -5 ms clamps to 0:00, and 61 999 ms shows as 1:01, so leftover milliseconds are dropped,
        // not rounded up.
        assertEquals(listOf("0:00", "1:01", "59:59", "1:02:03"), listOf(-5L, 61_999L, 3_599_000L, 3_723_000L).map(::formatTime))
        assertEquals(listOf("0 min", "0 min", "47 min", "12 h 05 min"), listOf(Double.NaN, 0.0, 47 * 60.0, 12 * 3600.0 + 5 * 60).map(::formatDurationShort))
        assertEquals(listOf("30 s", "5 min", "1:30 min"), listOf(30, 300, 90).map(::formatJump))
        assertEquals(listOf("1.0×", "1.25×", "0.5×"), listOf(1f, 1.25f, 0.5f).map(::formatSpeed))
    }

    @Test
    fun parsedTimeComesBackAsTyped() {
        for (ms in listOf(0L, 5_000L, 61_000L, 3_723_000L, 36_000_000L)) assertEquals(ms, parseTime(formatTime(ms)))
        // Surrounding spaces are trimmed, and a tenth of a second after the dot adds 500 ms: 83 s
        // plus 0.5 s gives 83 500.
        assertEquals(83_500L, parseTime(" 1:23.5 "))
        assertEquals(90_000L, parseTime("90"))
    }

    @Test
    fun badTimesAreRefused() {
        for (text in listOf("", " ", "-5", "1:-5", "abc", "1:2:3:4", "1::2", "1:60", "1:60:00", "1.5:00", "1:23.4567"))
            assertNull(parseTime(text), text)
    }

    @Test
    fun englishPluralsAndLanguageTags() {
        assertEquals(listOf("other", "one", "other"), listOf(0, 1, 2).map { Languages.quantity("en", it) })
        assertEquals(listOf("en", "en", "en"), listOf("en-GB", "xx_YY", null).map(Languages::of))
    }
}
