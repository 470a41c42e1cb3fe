/*
 * Defines the one-off events the controller emits beside its state. Finished and Paused come from
 * the player ending or stopping, and Held from hold. The load failures come from open, where a
 * timed-out named start becomes AdvanceStalled. The failure strings are the controller's
 * load-failure codes or an exception message.
 */
package galvinix.app.playback

import galvinix.app.library.LibraryId

/** One-off happenings of the player, next to its state. */
interface PlayerEvent {
    /** The last file of the book ended. */
    data object Finished : PlayerEvent

    /** Playback went from playing to not playing, for whatever reason. */
    data object Paused : PlayerEvent

    /** Playback was stopped from outside, with the notice to show. */
    data class Held(val notice: PlayerNotice) : PlayerEvent

    /** A book to start could not be loaded; [name] is its title, or its key. */
    data class StartBookFailed(val name: String, val failure: String) : PlayerEvent

    /** The book to resume could not be loaded. */
    data class ResumeBookFailed(val failure: String) : PlayerEvent

    /** The move to the next book did not land in time. */
    data object AdvanceStalled : PlayerEvent

    /** Asks the user to pick the next book from [groups]. */
    data class ShowBookPicker(
        val groups: List<PickGroup>,
        val queueCount: Int,
        val libraryBooks: Int,
        val fromPress: Boolean,
        val libraryId: LibraryId,
    ) : PlayerEvent
}

/** Books offered under one heading in the book picker. */
data class PickGroup(val title: String, val books: List<PickBook>)

/**
 * key identifies the book; name is what the picker shows.
 */
data class PickBook(val key: String, val name: String)
