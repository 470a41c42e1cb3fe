package galvinix.app.playback

import galvinix.app.data.PlayableChapter
import galvinix.app.library.LibraryId

/** What the player shows; the defaults are the state with nothing loaded. */
data class PlayerState(
    val bookKey: String? = null,
    val library: LibraryId = LibraryId.LOCAL,
    val title: String = "",
    val authors: String = "",
    val coverUri: String? = null,
    val chapters: List<PlayableChapter> = emptyList(),
    val chapterIndex: Int = 0,
    // Book position and length.
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val isPlaying: Boolean = false,
    val speed: Float = 1f,
    val boostDb: Int = 0,
    // Null while no sleep timer runs; sleepByNight when the night schedule started it.
    val sleepRemainingMs: Long? = null,
    val sleepByNight: Boolean = false,
    // The night schedule is on and now is in its window; waiting: its timer starts at the next play.
    val nightOn: Boolean = false,
    val nightWaiting: Boolean = false,
    // The engine's failure code.
    val error: String? = null,
    val notice: PlayerNotice? = null,
    // The profile in force, and the book's own choice (null: the default).
    val equalizer: String = EqProfile.FLAT.id,
    val equalizerChoice: String? = null,
    // Falls while the sleep timer fades out.
    val volumePercent: Int = 100,
    val upNext: UpNext? = null,
) {
    /** Computed, so a copy with another chapter index shows that chapter. */
    val chapter: PlayableChapter? get() = chapters.getOrNull(chapterIndex)
}
