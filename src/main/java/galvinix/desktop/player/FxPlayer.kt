package galvinix.desktop.player

import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerPort
import javafx.application.Platform

/** [PlayerPort] realised on JavaFX's bundled MediaPlayer. */
class FxPlayer private constructor(private val timeline: FxTimeline) : PlayerPort, Ticking, Reopening {
    override fun tick() = timeline.tick()

    constructor(
        onEnded: () -> Unit,
        onError: (String) -> Unit,
        muted: Boolean = false,
        relay: () -> PlayerRelay? = { null },
    ) : this(
        FxTimeline(
            createMedia = relayed(relay) { url, events -> FxFile(url, events, muted) },
            onEnded = onEnded,
            onError = onError,
            wouldRelay = { url -> relay()?.route(url) != null },
        ),
    )

    override fun setItems(items: List<PlayerItem>, startIndex: Int, startMs: Long) =
        timeline.setItems(items, startIndex, startMs)

    override fun play() = timeline.play()
    override fun pause() = timeline.pause()

    override fun seekTo(index: Int, ms: Long) = timeline.seekTo(index, ms)
    override fun retitle(index: Int, title: String) = timeline.retitle(index, title)

    override var speed: Float
        get() = timeline.speed
        set(value) { timeline.speed = value }

    override var skipSilence: Boolean
        get() = timeline.skipSilence
        set(value) { timeline.skipSilence = value }

    override var boostDb: Int
        get() = timeline.boostDb
        set(value) { timeline.boostDb = value }

    override var volume: Float
        get() = timeline.volume
        set(value) { timeline.volume = value }

    override var equalizer: List<Int>
        get() = timeline.equalizer
        set(value) { timeline.equalizer = value }

    override var balance: Int
        get() = timeline.balance
        set(value) { timeline.balance = value }

    override val positionMs: Long get() = timeline.positionMs
    override val currentItemIndex: Int get() = timeline.currentItemIndex
    override val isPlaying: Boolean get() = timeline.isPlaying

    override fun reopenAtNextPlay() = timeline.reopenAtNextPlay()

    companion object {
        /** JavaFX MediaPlayer has no silence-skipping audio filter. */
        const val SUPPORTS_SKIP_SILENCE: Boolean = false

        /** Idempotent: `Platform.startup` throws once JavaFX is up. */
        fun startup() {
            try { Platform.startup {} } catch (_: IllegalStateException) { /* already started */ }
            // Keeps JavaFX running after its last window closes, so audio goes on playing.
            Platform.setImplicitExit(false)
        }

        /** Runs [exit] on a daemon thread and waits at most [waitMs] for it to finish. */
        fun shutdown(exit: () -> Unit = { Platform.exit() }, waitMs: Long = 2_000) {
            // A daemon thread cannot keep the JVM alive if exit hangs, and runCatching swallows
            // anything exit throws.
            val exiter = Thread({ runCatching(exit) }, "javafx-exit").apply { isDaemon = true; start() }
            // Returns after waitMs even when exit has not finished.
            exiter.join(waitMs)
        }
    }
}
