/*
 * Gives the player's controller what it needs from a user interface on a desktop with no window.
 * It supplies messages in the system's language, a toast that prints to standard error, the
 * picker's state, and picker calls that pick nothing.
 */
package galvinix.desktop.player

import galvinix.app.playback.PickGroup
import galvinix.app.playback.PlayerEvent
import galvinix.desktop.Texts
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

// The controller's events that DesktopPlayback answers.
typealias StartBookFailedEvent = PlayerEvent.StartBookFailed
typealias ResumeBookFailedEvent = PlayerEvent.ResumeBookFailed
typealias AdvanceStalledEvent = PlayerEvent.AdvanceStalled
typealias ShowBookPickerEvent = PlayerEvent.ShowBookPicker

/** The player's messages, in the system's language. */
object App {
    /**
     * This is a getter, so the texts follow the system locale at each message rather than at first
     * use.
     */
    private val texts get() = Texts.forTag(Locale.getDefault().toLanguageTag())

    fun loadBookFailMsg(name: String, failure: String): String = texts["player_start_failed", name, failure]

    fun resumeFailMsg(failure: String): String = texts["player_resume_failed", failure]

    val advanceStalledMsg: String get() = texts["player_advance_stalled"]

    /**
     * queueCount and libraryBooks are passed to the text in that order.
     */
    fun nextBookPickReason(queueCount: Int, libraryBooks: Int): String =
        texts["player_pick_reason", queueCount, libraryBooks]

    fun nextBookNeedMoreMsg(name: String): String = texts["player_pick_only", name]
}

/** Short messages to the user. The program has no window of its own, so they go to its log. */
object Toast {
    fun show(text: String) = System.err.println(text)
}

/** What lies over the player: the groups of the book picker while it is open. */
object Overlays {
    /**
     * Null while no picker is open.
     */
    val state = MutableStateFlow<List<PickGroup>?>(null)
}

/** Prepares the picker's [groups] on the thread that [onUi] runs on; the desktop needs nothing prepared. */
fun movePlay(groups: List<PickGroup>, onUi: (() -> Unit) -> Unit) {}

/** Shows the book picker and waits for the pick; with no window to pick in, nothing is picked. */
suspend fun showPlayPicker(state: MutableStateFlow<List<PickGroup>?>, groups: List<PickGroup>): String? = null
