package galvinix.desktop.player

import galvinix.app.playback.Equalizer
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
            open = relayed(relay) { url, events -> FxFile(url, events, muted) },
            onEnded = onEnded,
            onError = onError,
            remote = { url -> relay()?.route(url) != null },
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

    /** Voices are boosted through the equalizer, and silence skipped only where [SUPPORTS_SKIP_SILENCE] says so. */
    fun setPrefs(smartSpeed: Boolean, voiceBoost: Boolean) {
        timeline.skipSilence = smartSpeed && SUPPORTS_SKIP_SILENCE
        timeline.voiceBoost = voiceBoost
    }

    /** Stops and releases the open media; JavaFX itself is stopped by the companion's [Companion.shutdown]. */
    fun shutdown() = timeline.setItems(emptyList(), 0, 0)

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

/**
 * Opens the routed url when a relay exists and routes this uri; otherwise opens the uri itself.
 */
internal fun relayed(
    relay: () -> PlayerRelay?,
    open: (String, FxMedia.Events) -> FxMedia,
): (String, FxMedia.Events) -> FxMedia = { uri, events ->
    val r = relay()
    val route = r?.route(uri)
    if (r != null && route != null) {
        val media = open(route.url, events)
        // Releases the relayed library together with the media.
        object : FxMedia by media {
            override fun dispose() {
                r.cut(route.library)
                media.dispose()
            }
        }
    } else {
        open(uri, events)
    }
}

private val KIND = Regex("[A-Z][A-Z_]{2,40}")

/**
 * Prefers a type of 3 to 41 capitals and underscores, then a leading code in the message
 * ("NET_DOWN: lost" gives NET_DOWN), else MEDIA_ERROR.
 */
internal fun fxErrorText(type: String?, message: String?): String =
    type?.takeIf { it.matches(KIND) }
        ?: message?.let { Regex("^([A-Z][A-Z_]{2,40})\\s*:").find(it)?.groupValues?.get(1) }
        ?: "MEDIA_ERROR"

private val JAVAFX_CENTRES =
    setOf(32.0, 64.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0)

/**
 * Bands past the curve's end get 0.
 */
internal fun fxCurveBands(curve: List<Int>): List<FxBand> =
    Equalizer.BANDS_HZ.mapIndexed { index, hz ->
        val hzD = hz.toDouble()

        // Centres that coincide with JavaFX's built-in bands are shifted by 1 Hz.
        FxBand(if (hzD in JAVAFX_CENTRES) hzD + 1.0 else hzD, hzD, (curve.getOrNull(index) ?: 0).toDouble())
    }
