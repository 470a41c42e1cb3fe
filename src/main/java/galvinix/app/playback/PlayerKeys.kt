/*
 * Maps browser key names to player actions so the desktop and the web remote share one binding: of
 * looks up a key name, and press runs the matching controller call.
 */
package galvinix.app.playback

/** A player key by its name as the browser gives it (KeyboardEvent.key). */
enum class PlayerKey(val key: String) {
    /**
     * A single space, the value KeyboardEvent.key gives for the space bar.
     */
    PLAY_PAUSE(" "),
    SKIP_BACK("ArrowLeft"),
    SKIP_FORWARD("ArrowRight"),
    PREVIOUS_CHAPTER("PageUp"),
    NEXT_CHAPTER("PageDown"),
    FASTER("ArrowUp"),
    SLOWER("ArrowDown"),
    CANCEL_SLEEP("Escape"),
}

/** The key map that the desktop and the web remote share. */
object PlayerKeys {
    /**
     * The speed keys step from the shown speed; setSpeed clamps to 0.5..2 and rounds to
     * hundredths, so 1.0 plus 0.1 gives 1.1.
     */
    private const val SPEED_STEP = 0.1f

    val NAMES: List<String> = PlayerKey.entries.map { it.key }

    fun of(key: String): PlayerKey? = PlayerKey.entries.firstOrNull { it.key == key }

    fun press(controller: PlayerController, key: PlayerKey) {
        val c = controller
        when (key) {
            PlayerKey.PLAY_PAUSE -> c.playPause()
            PlayerKey.SKIP_BACK -> c.skipBack()
            PlayerKey.SKIP_FORWARD -> c.skipForward()
            PlayerKey.PREVIOUS_CHAPTER -> c.previousChapter()
            PlayerKey.NEXT_CHAPTER -> c.nextChapter()
            PlayerKey.FASTER -> c.setSpeed(c.state.value.speed + SPEED_STEP)
            PlayerKey.SLOWER -> c.setSpeed(c.state.value.speed - SPEED_STEP)
            PlayerKey.CANCEL_SLEEP -> c.cancelSleepTimer()
        }
    }
}
