/*
 * Plays a list of items one at a time on an engine from `open`, keeping the current index, the
 * settings and a seek target under one lock. A new engine is made for each item, for each reopen
 * after a failure and for each restart after the last item. Settings and seeks are held until the
 * engine reports ready, then pushed in `becameReady`. For remote items, `tick` and the end
 * callback turn a frozen position or an early end into a failure. `play` then reopens the item at
 * the position where it failed.
 */
package galvinix.desktop.player

import galvinix.app.playback.Balance
import galvinix.app.playback.EqProfile
import galvinix.app.playback.Equalizer
import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerPort
import kotlin.math.abs

/**
 * `clock` must count milliseconds; `remote` decides which item URIs get the stall, cut-short and
 * reopen handling.
 */
internal class FxTimeline(
    private val open: (String, FxMedia.Events) -> FxMedia,
    private val onEnded: () -> Unit,
    private val onError: (String) -> Unit,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val remote: (String) -> Boolean = { false },
) : PlayerPort, Ticking, Reopening {
    companion object {
        /**
         * Passed to `onError` when a remote item ends more than `END_SLACK_MS` before its reported
         * duration.
         */
        const val CUT_SHORT = "STREAM_ENDED_EARLY"

        /**
         * Passed to `onError` when a playing remote item's position stays the same for `STALL_MS`.
         */
        const val STALLED = "STALLED"

        const val STALL_MS = 15_000L

        const val END_SLACK_MS = 5_000L

        const val MIN_RATE = 0.5f
        const val MAX_RATE = 3.0f
        const val MAX_BOOST_DB = 12

        /**
         * The engine counts as having reached a seek target once its reported position is within
         * this distance of it.
         */
        private const val CAUGHT_UP_MS = 1_500L

        /**
         * While playing, the seek target is reported for at most this long after the seek, even if
         * the engine has not caught up.
         */
        private const val SEEK_WAIT_MS = 2_000L
    }

    // Guards every field below; the engine callbacks take it too, so they never run alongside a
    // call from the owner.
    private val lock = Any()
    private var items: List<PlayerItem> = emptyList()
    private var index = 0
    private var media: FxMedia? = null

    // Bumped on every close so callbacks from older media are ignored.
    private var generation = 0

    // Until the current engine calls `ready`, the setters and `play`/`pause` leave it alone, and
    // `becameReady` pushes the stored values later.
    private var ready = false

    // Start position for `becameReady` to seek to; while it is set, `positionMs` reports it.
    private var pendingSeek: Long? = null

    private var seekTarget: Long? = null

    private var seekAt = 0L

    private var playing = false

    // Set after the last item ends, so the next `play` starts again from item 0.
    private var finished = false

    // Position at which the item failed; while it is set, `play` reopens the item at this
    // position.
    private var failedAt: Long? = null

    // `lastSeen` and `stillSince` let `tick` measure how long the position has stayed unchanged.
    private var lastSeen = -1L

    private var stillSince = 0L

    override var speed: Float = 1f
        set(value) {
            synchronized(lock) {
                // For example, 5f is stored as 3.0 and 0.1f as 0.5.
                field = value.coerceIn(MIN_RATE, MAX_RATE)
                if (ready) media?.rate = speed.toDouble()
            }
        }

    override var skipSilence: Boolean = false

    override var boostDb: Int = 0
        set(value) {
            synchronized(lock) {
                field = value.coerceIn(0, MAX_BOOST_DB)
                if (ready) media?.boostDb = boostDb
            }
        }

    override var equalizer: List<Int> = List(Equalizer.BANDS_HZ.size) { 0 }
        set(value) {
            synchronized(lock) {
                field = value
                if (ready) media?.equalizer = heard()
            }
        }

    /** Lifts the speech bands by the voice curve's lifts on top of [equalizer], which stays as chosen. */
    var voiceBoost: Boolean = false
        set(value) {
            synchronized(lock) {
                field = value
                if (ready) media?.equalizer = heard()
            }
        }

    // Example: a band at 2 with a voice lift of 3 becomes 5 before `clampGains`; negative voice
    // gains add 0; `zip` stops at the shorter list.
    private fun heard(): List<Int> =
        if (!voiceBoost) equalizer
        else Equalizer.clampGains(equalizer.zip(EqProfile.VOICE.gains) { gain, voice -> gain + voice.coerceAtLeast(0) })

    override var balance: Int = 0
        set(value) {
            synchronized(lock) {
                field = Balance.clamp(value)
                if (ready) media?.balance = balance
            }
        }

    override var volume: Float = 1f
        set(value) {
            synchronized(lock) {
                field = value.coerceIn(0f, 1f)
                if (ready) media?.volume = volume.toDouble()
            }
        }

    override val positionMs: Long
        get() = synchronized(lock) {
            // Example: seek to 60000 while the engine still reports 1000. The getter returns 60000
            // until the gap is within 1500, or until 2000 ms of playing have passed. It then
            // clears the target, so this getter changes state.
            pendingSeek ?: media?.let { engine ->
                val reported = engine.positionMs
                val target = seekTarget
                if (target != null) {
                    // Report the seek target until the engine catches up or the wait runs out.
                    if (abs(reported - target) > CAUGHT_UP_MS &&
                        (!playing || clock() - seekAt <= SEEK_WAIT_MS)
                    ) {
                        target
                    } else {
                        seekTarget = null
                        reported
                    }
                } else {
                    reported
                }
            } ?: 0L
        }

    override val currentItemIndex: Int
        get() = synchronized(lock) { index }

    override val isPlaying: Boolean
        get() = synchronized(lock) { playing }

    override fun setItems(
        items: List<PlayerItem>,
        startIndex: Int,
        startMs: Long,
    ) {
        synchronized(lock) {
            this.items = items
            playing = false
            if (items.isEmpty()) {
                close()
                index = 0
            } else {
                // An out-of-range start index is clamped to the first or last item.
                openAt(startIndex.coerceIn(0, items.lastIndex), startMs)
            }
        }
    }

    override fun play() {
        synchronized(lock) {
            if (items.isEmpty()) return

            // `openAt` calls `close`, which clears both `finished` and `failedAt`.
            if (finished) openAt(0, 0)

            val failed = failedAt
            if (failed != null) openAt(index, failed)

            // Restarts the wait for a seek made while paused, so the 2000 ms counts from when
            // playback starts.
            if (seekTarget != null) seekAt = clock()
            playing = true
            watchAgain()
            if (ready) media?.play()
        }
    }

    override fun pause() {
        synchronized(lock) {
            playing = false
            if (ready) media?.pause()
        }
    }

    override fun reopenAtNextPlay() {
        synchronized(lock) {
            // Acts only on an idle, paused engine that has not failed.
            if (media == null || playing || finished || failedAt != null) return
            if (!remote(items[index].uri)) return
            // Marks the paused remote item as failed at its current position, so the next `play`
            // reopens it there.
            failedAt = positionMs
        }
    }

    override fun seekTo(
        index: Int,
        ms: Long,
    ) {
        synchronized(lock) {
            if (items.isEmpty()) return
            val target = index.coerceIn(0, items.lastIndex)
            val engine = media
            // A seek within the live engine is done in place; any other seek opens a new engine at
            // the target.
            if (target == this.index &&
                engine != null &&
                !finished &&
                failedAt == null
            ) {
                if (ready) {
                    engine.seek(ms)
                    seekTarget = ms
                    seekAt = clock()
                } else {
                    // The engine is not ready yet, so this replaces the start position that
                    // `becameReady` will seek to.
                    pendingSeek = ms
                }
            } else {
                openAt(target, ms)
            }
            watchAgain()
        }
    }

    private fun close() {
        media?.dispose()
        media = null
        ready = false
        pendingSeek = null
        seekTarget = null
        finished = false
        failedAt = null

        // Events from any engine opened before this bump carry an older `mine` and are ignored.
        generation++
    }

    private fun openAt(
        i: Int,
        ms: Long,
    ) {
        close()
        index = i
        pendingSeek = ms
        watchAgain()
        val mine = generation
        media =
            open(
                items[i].uri,
                object : FxMedia.Events {
                    override fun ready() = synchronized(lock) { if (mine == generation) becameReady() }

                    override fun ended() {
                        // `null` means the item was cut short, `true` means the list finished, and
                        // `false` means the next item opened. The listeners run after the lock is
                        // released.
                        val endedAs: Boolean? =
                            synchronized(lock) {
                                if (mine != generation) return
                                if (cutShort()) {
                                    if (!fail(pause = true)) return
                                    null
                                } else {
                                    fileEnded()
                                }
                            }
                        when (endedAs) {
                            null -> onError(CUT_SHORT)
                            true -> onEnded()
                            false -> Unit
                        }
                    }

                    override fun failed(message: String) {
                        synchronized(lock) {
                            // `fail` returns false if the item has already failed, so `onError`
                            // fires once per failure.
                            if (mine != generation || !fail(pause = false)) return
                        }
                        onError(message)
                    }
                },
            )
    }

    // A remote stream that ends well before its duration was cut off.
    private fun cutShort(): Boolean {
        val engine = media ?: return false

        if (!remote(items[index].uri)) return false
        val length = engine.durationMs
        // Example: duration 600000 and position 300000 is below 595000, so it was cut short;
        // position 597000 counts as a normal end. A duration of 0 or less never counts.
        return length > 0 && engine.positionMs < length - END_SLACK_MS
    }

    private fun fail(pause: Boolean): Boolean {
        if (failedAt != null) return false
        // The value comes from `positionMs`, so a pending seek or seek target is recorded rather
        // than the engine's own reading.
        failedAt = positionMs
        playing = false
        if (pause && ready) media?.pause()
        return true
    }

    private fun watchAgain() {
        lastSeen = -1L
        stillSince = clock()
    }

    // Meant to be called again and again; a failure is reported only after at least `STALL_MS` of
    // calls see the same position.
    override fun tick() {
        val failed =
            synchronized(lock) {
                val engine = media
                if (engine == null ||
                    !playing ||
                    failedAt != null ||
                    finished ||
                    !remote(items[index].uri)
                ) {
                    // The stall timer restarts whenever watching is paused, so time spent paused
                    // or failed never counts toward a stall.
                    watchAgain()
                    return
                }
                val now = engine.positionMs
                if (now != lastSeen) {
                    lastSeen = now
                    stillSince = clock()
                    return
                }
                // Example: the position stays at 42000 from clock 100000 to 115000, so the item
                // fails and pauses.
                clock() - stillSince >= STALL_MS && fail(pause = true)
            }
        if (failed) onError(STALLED)
    }

    private fun becameReady() {
        val engine = media ?: return
        ready = true
        engine.rate = speed.toDouble()
        engine.volume = volume.toDouble()
        engine.boostDb = boostDb
        engine.equalizer = heard()
        engine.balance = balance
        val start = pendingSeek ?: 0L
        pendingSeek = null
        // A start of 0 needs no seek, because the engine begins there.
        if (start > 0) {
            engine.seek(start)
            seekTarget = start
            seekAt = clock()
        }
        // Starts playback only if `play` was called before the engine became ready.
        if (playing) engine.play()
    }

    private fun fileEnded(): Boolean {
        if (index + 1 < items.size) {
            // `playing` stays as it was, so the next item starts on its own once ready.
            openAt(index + 1, 0)
            return false
        }
        playing = false
        finished = true
        return true
    }
}
