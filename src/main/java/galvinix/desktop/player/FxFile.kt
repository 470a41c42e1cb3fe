/*
 * Plays one media URI through a JavaFX MediaPlayer built on the FX thread, reporting readiness,
 * end and errors to events. Setters store their value at once and queue the player change via fx,
 * which runs in call order and stops after dispose. Listeners copy position and duration into
 * volatile fields. Curve bands carry the equalizer; every other band carries the boost.
 */
package galvinix.desktop.player

import galvinix.app.playback.Equalizer
import javafx.application.Platform
import javafx.scene.media.EqualizerBand
import javafx.scene.media.Media
import javafx.scene.media.MediaException
import javafx.scene.media.MediaPlayer
import javafx.util.Duration

internal class FxFile(
    uri: String,
    events: FxMedia.Events,
    private val muted: Boolean,
) : FxMedia {
    private var player: MediaPlayer? = null
    @Volatile private var position: Long = 0
    @Volatile private var duration: Long = 0
    @Volatile private var disposed = false

    override var rate: Double = 1.0
        set(value) { field = value; fx { it.rate = value } }

    override var volume: Double = 1.0
        set(value) { field = value; fx { it.volume = value } }

    /**
     * Bands added for the equalizer curve, one per Equalizer.BANDS_HZ entry; read and written only
     * inside fx blocks.
     */
    private var curveBands: List<EqualizerBand> = emptyList()

    override var boostDb: Int = 0
        set(value) {
            field = value
            fx { p ->
                val boostBands = p.audioEqualizer.bands.filterNot { it in curveBands }
                for (band in boostBands) band.gain = value.toDouble()
                enable(p)
            }
        }

    override var equalizer: List<Int> = MutableList(Equalizer.BANDS_HZ.size) { 0 }
        set(value) {
            field = value
            fx { p ->
                if (curveBands.isEmpty()) {
                    // For a 1000 Hz entry the band sits at 1001 Hz with 1000 Hz bandwidth, per
                    // fxCurveBands.
                    val bands = fxCurveBands(value).map { EqualizerBand(it.centreHz, it.bandwidthHz, it.gainDb) }
                    curveBands = bands
                    p.audioEqualizer.bands.addAll(bands)
                } else {
                    val gains = fxCurveBands(value)
                    for (index in gains.indices) curveBands[index].gain = gains[index].gainDb
                }
                enable(p)
            }
        }

    override var balance: Int = 0
        set(value) { field = value; fx { it.balance = value / 100.0 } }

    override val positionMs: Long
        get() = position

    override val durationMs: Long
        get() = duration

    init {
        Platform.runLater {
            // A dispose before this runs means no player is ever created.
            if (disposed) return@runLater
            try {
                val p = MediaPlayer(Media(uri)).also { player = it }
                p.isMute = muted
                p.currentTimeProperty().addListener { _, _, t -> position = t.toMillis().toLong() }
                p.media.durationProperty().addListener { _, _, d -> duration = lengthMs(d) }
                p.onReady = Runnable { duration = lengthMs(p.media.duration); events.ready() }
                p.onEndOfMedia = Runnable { events.ended() }
                p.onError = Runnable { events.failed(fxErrorText(p.error?.type?.name, p.error?.message)) }
                p.media.onError = Runnable { events.failed(fxErrorText(p.media.error?.type?.name, p.media.error?.message)) }
            } catch (e: Exception) {
                // A MediaException type name is kept if it matches the error pattern; anything
                // else becomes MEDIA_ERROR.
                events.failed(fxErrorText((e as? MediaException)?.type?.name, null))
            }
        }
    }

    private fun fx(block: (MediaPlayer) -> Unit) {
        Platform.runLater {
            if (disposed) return@runLater
            player?.let(block)
        }
    }

    private fun enable(p: MediaPlayer) {
        // Enabled only for a positive boost or a non-zero curve gain.
        p.audioEqualizer.isEnabled = boostDb > 0 || equalizer.any { it != 0 }
    }

    /**
     * Unknown lengths (null, infinite, NaN or not positive) read as 0.
     */
    private fun lengthMs(d: Duration?): Long = d?.toMillis()?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0 }?.toLong() ?: 0L

    override fun play() = fx { it.play() }

    override fun pause() = fx { it.pause() }

    override fun seek(ms: Long) = fx { it.seek(Duration.millis(ms.toDouble())) }

    override fun dispose() {
        // Set first so already queued fx blocks skip the player, which is released after them on
        // the FX thread.
        disposed = true
        Platform.runLater { player?.dispose(); player = null }
    }
}
