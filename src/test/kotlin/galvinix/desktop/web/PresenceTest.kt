/*
 * Drives Presence and PlayerThrottle with a clock that the test sets by hand.
 */
package galvinix.desktop.web

import galvinix.app.playback.PlayerState
import kotlin.test.Test
import kotlin.test.assertEquals

class PresenceTest {
    @Test
    fun `closing the last page is told once after the grace time and a reload is not`() {
        var now = 0L
        val presence = Presence(graceMs = 3_000) { now }
        assertEquals(false, presence.tick())
        presence.joined()
        presence.left()
        // The page left at 0 and came back at 2000, within the 3000 ms grace, so nothing is
        // reported. After it leaves at 9000, 11000 is still inside the grace; at 12000 it has run
        // out, so tick gives true once and then false.
        now = 2_000
        presence.joined() // the page reloaded
        now = 9_000
        assertEquals(false, presence.tick())
        presence.left()
        now = 11_000
        assertEquals(false, presence.tick())
        now = 12_000
        assertEquals(listOf(true, false), listOf(presence.tick(), presence.tick()))
    }

    @Test
    fun `the player's ticking goes out once a second and any other change at once`() {
        var now = 0L
        val throttle = PlayerThrottle { now }
        val playing = PlayerState(bookKey = "b", isPlaying = true)
        assertEquals(true, throttle.allow(playing))
        now = 300
        // At 300 only the position has moved, so the update is held back; a change of isPlaying
        // goes out at once. At 1300, 1000 ms after that last one went out, the next update is
        // allowed.
        assertEquals(false, throttle.allow(playing.copy(positionMs = 300)))
        assertEquals(true, throttle.allow(playing.copy(positionMs = 300, isPlaying = false)))
        now = 1_300
        assertEquals(true, throttle.allow(playing.copy(positionMs = 1_300, isPlaying = false)))
    }
}
