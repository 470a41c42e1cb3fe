/*
 * Abstracts the playback engine. The controller addresses it by item index and offset inside the
 * item while keeping book time itself, writes the tuning properties whenever the prefs change, and
 * reads the position and isPlaying on every publish.
 */
package galvinix.app.playback

/**
 * The engine the controller drives: a book's files played back to back. Setters apply at once;
 * the end of the last item and failures are reported through callbacks given to the engine.
 */
interface PlayerPort {
    var speed: Float
    var skipSilence: Boolean
    var boostDb: Int
    var volume: Float

    /** One gain in dB per [Equalizer.BANDS_HZ] band. */
    var equalizer: List<Int>
    var balance: Int

    /** Position inside the current item. */
    val positionMs: Long
    val currentItemIndex: Int

    /** Whether playing is wanted. */
    val isPlaying: Boolean

    /** Replaces the items and stops; an empty list unloads. */
    fun setItems(items: List<PlayerItem>, startIndex: Int, startMs: Long)

    fun play()

    fun pause()

    fun seekTo(index: Int, ms: Long)

    fun retitle(index: Int, title: String) {}
}
