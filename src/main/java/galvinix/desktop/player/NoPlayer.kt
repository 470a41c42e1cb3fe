/*
 * Does nothing as a player: it stores the settings without clamping, always reports position 0,
 * index 0 and not playing, and ignores every item, play, pause and seek call.
 */
package galvinix.desktop.player

import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerPort

internal object NoPlayer : PlayerPort {
    override var speed: Float = 1f
    override var skipSilence: Boolean = false
    override var boostDb: Int = 0
    override var volume: Float = 1f
    override var equalizer: List<Int> = emptyList()
    override var balance: Int = 0
    override val positionMs: Long = 0
    override val currentItemIndex: Int = 0
    override val isPlaying: Boolean = false

    override fun setItems(
        items: List<PlayerItem>,
        startIndex: Int,
        startMs: Long,
    ) {}

    override fun play() {}

    override fun pause() {}

    override fun seekTo(
        index: Int,
        ms: Long,
    ) {}
}
