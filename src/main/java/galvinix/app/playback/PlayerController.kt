/*
 * Plays a book made of several files as one timeline. It loads the book and its progress from the
 * library's store, maps book positions to a file index and an offset through starts, drives the
 * PlayerPort, and republishes a PlayerState after every change. A load runs as a coroutine whose
 * result lands only if no later load or unload bumped loads; show then leaves the old book and
 * sets up the new one. tick, called once a second, applies changed prefs, runs the sleep timer and
 * the up-next countdown, and saves now and then.
 */
package galvinix.app.playback

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.ChapterList
import galvinix.app.data.ProgressEntity
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Plays one book at a time through [player]: the book's files back to back, positions in book
 * time. Every method runs on the single thread of [scope] and none suspends; store reads are
 * launched on [scope], progress writes on [writes], in order. Progress is written on pause, seek,
 * errors, the book's end, leaving and every [SAVE_EVERY_MS] of playing, except while [pushGate]
 * holds the library.
 */
class PlayerController(
    private val player: PlayerPort,
    private val store: (LibraryId) -> PlayerStore?,
    private val prefs: () -> PlaybackPrefs,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    private val writes: CoroutineScope,
    private val pushGate: PushGate,
    private val next: suspend (LibraryId, String) -> BookEntity?,
    private val onPlayStart: (BookRef) -> Unit,
    private val onGain: (Int) -> Unit,
) {
    /**
     * Only publish() writes here, always with view after its position, chapter, playing and night
     * fields are refreshed.
     */
    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    // The state being worked on; publish() hands it out, so a change is seen whole.
    private var view = PlayerState()

    /**
     * tryEmit never suspends; it fails, returning false, only when 64 events are already waiting
     * on a slow collector.
     */
    private val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()

    private var trace: PlayerTrace? = null

    // The loaded book, the book time at which each of its files starts, and its progress row,
    // the base of every write (own speed and equalizer).
    private var ref: BookRef? = null
    /**
     * The file start offsets in ms, in file order; offsets of 0 s and 600.5 s give [0, 600500].
     */
    private var starts: List<Long> = emptyList()
    private var progress: ProgressEntity? = null

    // The last file played to its end.
    private var ended = false

    // Bumped by every load and unload, so a slower earlier load does not land.
    private var loads = 0

    // Book position where a chapter-end sleep timer runs out.
    private var sleepEndMs: Long? = null

    /**
     * The prefs last pushed to the player. Setting it to null forces the next applyPrefs to push
     * again, because the book's own speed and equalizer live outside the prefs.
     */
    private var applied: PlaybackPrefs? = null
    private var lastTick = clock()
    /**
     * Clock time of the last save; the starting value of 0 makes the first playing tick save.
     */
    private var savedAt = 0L
    private val saving = Mutex()

    fun setTrace(trace: PlayerTrace?) {
        this.trace = trace
    }

    /** Loads [ref] at [positionMs], else where it was left (the start once finished). */
    fun load(ref: BookRef, autoPlay: Boolean = false, positionMs: Long? = null) =
        open(ref, autoPlay, positionMs, startName = null)

    /** Loads and plays a book picked to come next. */
    fun startBook(bookKey: String, libraryId: LibraryId) =
        open(BookRef(libraryId, bookKey), true, null, startName = bookKey)

    // A failed load is reported as StartBookFailed under startName when given, else as
    // ResumeBookFailed.
    private fun open(ref: BookRef, autoPlay: Boolean, positionMs: Long?, startName: String?) {
        // Claims this load's number; the result is dropped unless it is still the newest load.
        val mine = ++loads
        scope.launch {
            val s = store(ref.library)
            var failure: String? = null
            var notice: PlayerNotice? = null
            var got: Pair<BookWithFiles?, ProgressEntity?>? = null
            if (s == null) {
                failure = NO_LIBRARY
            } else {
                try {
                    // Both reads share one 15 s limit; a null from withTimeoutOrNull means the
                    // limit ran out and becomes TIMEOUT below.
                    got = withTimeoutOrNull(LOAD_TIMEOUT_MS) { s.bookOnce(ref.key) to s.progressOnce(ref.key) }
                } catch (e: CancellationException) {
                    // Rethrown, so cancelling scope ends the load instead of reporting it as a
                    // failure.
                    throw e
                } catch (e: Exception) {
                    // Any other store failure is kept as its message, or as the exception's class
                    // name when it has none.
                    failure = e.message ?: e.javaClass.simpleName
                    notice = PlayerNotice.REMOTE_FAILED
                }
            }
            // A later load or an unload happened meanwhile; this result is discarded and no event
            // is sent.
            if (mine != loads) return@launch
            val book = got?.first
            // The checks run in order and the first failure wins: timeout, then missing book, then
            // a book without files.
            if (failure == null && got == null) failure = TIMEOUT
            if (failure == null && book == null) {
                failure = NO_BOOK
                notice = PlayerNotice.BOOK_GONE
            }
            if (failure == null && book != null && book.files.isEmpty()) failure = NO_FILES
            if (failure == null && book != null) return@launch show(ref, book, got?.second, autoPlay, positionMs)
            // A notice belongs to the book it is shown with.
            if (notice != null && (this@PlayerController.ref ?: ref) == ref) {
                view = view.copy(notice = notice)
                publish()
            }
            val why = failure ?: NO_BOOK
            _events.tryEmit(
                when {
                    // A load from load() reports a resume failure. A named start that timed out,
                    // such as playUpNext whose reads took over 15 s, is reported as a stalled
                    // advance instead.
                    startName == null -> PlayerEvent.ResumeBookFailed(why)
                    why == TIMEOUT -> PlayerEvent.AdvanceStalled
                    else -> PlayerEvent.StartBookFailed(startName, why)
                },
            )
        }
    }

    private fun show(ref: BookRef, book: BookWithFiles, saved: ProgressEntity?, autoPlay: Boolean, positionMs: Long?) {
        // Pauses and saves the old book before ref and progress change, so its position lands on
        // its own row.
        leaveBook()
        val files = book.orderedFiles
        this.ref = ref
        progress = saved ?: ProgressEntity(ref.key, 0, 0, null, false, null)
        starts = files.map { (it.startOffsetSec * 1000).roundToLong() }
        // The book's own length when positive; otherwise the last file's start plus its length,
        // e.g. a last file starting at 600 s and lasting 900 s gives 1,500,000 ms.
        val duration = (book.book.durationSec * 1000).roundToLong().takeIf { it > 0 }
            ?: (starts.last() + (files.last().durationSec * 1000).roundToLong())
        // An explicit position wins. A finished book given no position restarts at 0, and any
        // position past the end is clamped to the end.
        val from = (positionMs ?: saved?.takeIf { !it.finished }?.positionMs ?: 0L).coerceIn(0L, duration)
        val (index, offset) = locate(from)
        // setItems stops the player, so playback starts only through play() below.
        player.setItems(files.map { PlayerItem(it.uri) }, index, offset)
        player.volume = 1f
        view = PlayerState(
            bookKey = ref.key,
            library = ref.library,
            title = book.book.title,
            authors = book.book.authorList.joinToString(", "),
            coverUri = book.book.coverUri,
            chapters = ChapterList.of(book),
            durationMs = duration,
            // A timer of minutes goes on into the new book; one to a chapter's end does not.
            sleepRemainingMs = view.sleepRemainingMs.takeIf { sleepEndMs == null },
            sleepByNight = view.sleepByNight && sleepEndMs == null,
        )
        // Cleared only after the view is built, because the carry-over check above needs the old
        // book's value.
        sleepEndMs = null
        applied = null
        applyPrefs(prefs())
        if (autoPlay) play() else publish()
    }

    // Leaves the loaded book before another one is loaded.
    private fun leaveBook() {
        if (ref == null) return
        if (player.isPlaying) player.pause()
        // save reads positionMs() and ended, so it must run before ended is reset.
        save()
        trace?.left()
        ended = false
    }

    /** Book position, fresh from the player. */
    fun positionMs(): Long {
        if (ref == null) return 0
        val duration = view.durationMs
        // Once the last file has ended, the position is the book's end, whatever the player
        // reports.
        if (ended) return duration
        // The file's start plus the position inside the file. Item 1 starting at 600,000 ms, 5,000
        // ms in, gives 605,000; an index outside starts counts from 0.
        return (starts.getOrElse(player.currentItemIndex) { 0L } + player.positionMs).coerceIn(0L, duration)
    }

    fun playPause() {
        if (ref == null) return
        if (player.isPlaying) pause() else play()
    }

    private fun play() {
        val r = ref ?: return
        // After the end the book starts over.
        if (ended) {
            player.seekTo(0, 0)
            ended = false
        }
        view = view.copy(error = null, notice = null, upNext = null)
        player.play()
        onPlayStart(r)
        val p = prefs()
        // The night schedule starts a timer only when none is running, so a timer set by hand is
        // not replaced here.
        if (nightOn(p) && view.sleepRemainingMs == null) {
            startSleep(NightSchedule.length(p.nightSleepMin), byNight = true)
        }
        trace?.started(r.library, r.key, positionMs())
        publish()
    }

    /** Pauses, and holds a running up-next countdown even when nothing plays. */
    fun pause() {
        view = view.copy(upNext = view.upNext?.copy(counting = false))
        val r = ref ?: return publish()
        // Only a real stop emits Paused and tells the trace; the save runs either way.
        if (player.isPlaying) {
            player.pause()
            stopped(r)
        }
        save()
        publish()
    }

    private fun stopped(r: BookRef) {
        trace?.paused(r.library, r.key, positionMs())
        _events.tryEmit(PlayerEvent.Paused)
    }

    /** Moves to a book position; the player crosses into the file that holds it. */
    fun seek(ms: Long) {
        if (ref == null) return
        moveTo(ms)
        save()
        publish()
    }

    private fun moveTo(ms: Long) {
        val (index, offset) = locate(ms.coerceIn(0L, view.durationMs))
        player.seekTo(index, offset)
        // A seek always leaves the ended state, so positionMs() reads the player again.
        ended = false
    }

    // File index and offset in it of a book position.
    private fun locate(ms: Long): Pair<Int, Long> {
        // Takes the last file starting at or before the position; a position before every start,
        // or an empty starts, gives file 0. With starts [0, 600000], 605000 gives (1, 5000).
        val index = starts.indexOfLast { it <= ms }.coerceAtLeast(0)
        return index to ms - (starts.getOrNull(index) ?: 0L)
    }

    fun skip(seconds: Int) = seek(positionMs() + seconds * 1000L)

    fun skipBack() = skip(-prefs().skipBackSec)

    fun skipForward() = skip(prefs().skipForwardSec)

    /** To the chapter's start, or the one before when just past that start. */
    fun previousChapter() {
        val chapters = view.chapters
        val pos = positionMs()
        val index = ChapterList.indexAt(chapters, pos)
        val chapter = chapters.getOrNull(index) ?: return seek(0)
        // With indexes counted from 0: 5 s into chapter 2 restarts chapter 2, 2 s in goes to the
        // start of chapter 1, and chapter 0 always restarts itself.
        if (pos - chapter.startMs > RESTART_MS || index == 0) seek(chapter.startMs) else seek(chapters[index - 1].startMs)
    }

    fun nextChapter() {
        val chapters = view.chapters
        chapters.getOrNull(ChapterList.indexAt(chapters, positionMs()) + 1)?.let { seek(it.startMs) }
    }

    fun seekToChapter(index: Int) {
        view.chapters.getOrNull(index)?.let { seek(it.startMs) }
    }

    /** The book's own speed, kept in its progress. */
    fun setSpeed(speed: Float) {
        val p = progress ?: return
        // Clamped to 0.5..2 and rounded to hundredths, so 1.234 becomes 1.23 and 3 becomes 2.
        val s = ((speed.coerceIn(MIN_SPEED, MAX_SPEED) * 100).roundToInt() / 100f)
        progress = p.copy(speed = s, speedAt = clock())
        reapply()
    }

    /** The book's own equalizer profile; null follows the default. */
    fun setBookEqualizer(id: String?) {
        val p = progress ?: return
        progress = p.copy(equalizer = id, equalizerAt = clock())
        reapply()
    }

    private fun reapply() {
        // The book's own setting is not part of the prefs, so applied is cleared to force a push;
        // save then writes the changed row.
        applied = null
        applyPrefs(prefs())
        save()
        publish()
    }

    fun setBoostDb(db: Int) {
        // onGain hands the value out; the player keeps it until applyPrefs next pushes p.boostDb.
        player.boostDb = db
        view = view.copy(boostDb = db)
        onGain(db)
        publish()
    }

    // Pushes changed prefs, and the book's own speed and equalizer, to the player.
    private fun applyPrefs(p: PlaybackPrefs) {
        if (p == applied) return
        applied = p
        val choice = progress?.equalizer
        val profile = Equalizer.effective(choice, p)
        val speed = progress?.speed ?: p.defaultSpeed
        player.skipSilence = p.smartSpeed
        player.boostDb = p.boostDb
        player.balance = Balance.clamp(p.balance)
        player.equalizer = Equalizer.gainsOf(profile, p.customGains)
        player.speed = speed
        // The view shows the profile in force and, separately, the book's choice only when that id
        // is known; an unknown id shows as null.
        view = view.copy(
                speed = speed,
                boostDb = p.boostDb,
                equalizer = profile.id,
                equalizerChoice = Equalizer.profileOf(choice)?.id,
        )
    }

    fun startSleepTimer(minutes: Int) = startSleep(minutes, byNight = false)

    fun startSleepTimerUntilChapterEnd() = startSleep(0, byNight = false)

    fun extendSleepTimer() {
        val left = view.sleepRemainingMs ?: return
        // Extending turns a chapter-end timer into a plain countdown from what was left, so 2 min
        // left plus 5 gives 7 min.
        sleepEndMs = null
        setSleep(left + prefs().shakeAddsMin * 60_000L, view.sleepByNight)
    }

    fun cancelSleepTimer() {
        sleepEndMs = null
        setSleep(null, false)
    }

    // Minutes 0 run to the end of the current chapter.
    private fun startSleep(minutes: Int, byNight: Boolean) {
        if (minutes > 0) {
            sleepEndMs = null
            return setSleep(minutes * 60_000L, byNight)
        }
        if (ref == null) return
        val s = view
        val pos = positionMs()
        val chapter = s.chapters.getOrNull(ChapterList.indexAt(s.chapters, pos))
        val end = chapter?.let { it.startMs + it.durationMs } ?: s.durationMs
        sleepEndMs = end
        // The book time left, divided by the speed, gives the wall time left: 60,000 ms of book at
        // 1.5x is 40,000 ms.
        setSleep(((end - pos) / s.speed).toLong().coerceAtLeast(0), byNight)
    }

    private fun setSleep(ms: Long?, byNight: Boolean) {
        // Starting or cancelling a timer restores full volume, so a fade starts over.
        player.volume = 1f
        view = view.copy(sleepRemainingMs = ms, sleepByNight = byNight && ms != null, volumePercent = 100)
        publish()
    }

    // Counts the timer down while playing, fading the volume out over its last sleepFadeSec.
    private fun sleepTick(elapsed: Long) {
        val s = view
        val left = s.sleepRemainingMs ?: return
        // A chapter-end timer is worked out again from the position, so seeks and speed changes
        // count; a timed one subtracts the wall time since the last tick.
        val remaining = sleepEndMs?.let { ((it - positionMs()) / s.speed).toLong() } ?: (left - elapsed)
        if (remaining <= 0) {
            pause()
            return cancelSleepTimer()
        }
        val fade = prefs().sleepFadeSec * 1000L
        // The fade is linear: 15 s left of a 30 s fade gives volume 0.5, shown as 50 percent. A
        // fade of 0 never divides, because remaining is then never below it.
        val volume = if (remaining < fade) remaining.toFloat() / fade else 1f
        player.volume = volume
        view = view.copy(sleepRemainingMs = remaining, volumePercent = (volume * 100).roundToInt())
    }

    private fun nightOn(p: PlaybackPrefs): Boolean {
        if (!p.nightSleep) return false
        // The local time in the system zone, reduced to a minute of the day.
        val time = Instant.ofEpochMilli(clock()).atZone(ZoneId.systemDefault()).toLocalTime()
        return NightSchedule.inWindow(time.hour * 60 + time.minute, p.nightFromMin, p.nightToMin)
    }

    /** Starts the book counted down to now. */
    fun playUpNext() {
        val u = view.upNext ?: return
        // Cleared and published before the load, so tick cannot fire the countdown again.
        view = view.copy(upNext = null)
        publish()
        open(u.ref, true, null, startName = u.title)
    }

    fun cancelUpNext() {
        view = view.copy(upNext = null)
        publish()
    }

    /** The player ended the book's last file: finished, and the next book counts down. */
    fun onEnded() {
        val r = ref ?: return
        ended = true
        stopped(r)
        // A chapter-end timer has no end left once the book ends; a timed one stays.
        if (sleepEndMs != null) cancelSleepTimer()
        // Saves with finished set, because ended is already true.
        save()
        _events.tryEmit(PlayerEvent.Finished)
        publish()
        scope.launch {
            val book = runCatching { next(r.library, r.key) }.getOrNull() ?: return@launch
            // Dropped when another book was loaded or the book left its end while next ran.
            if (ref != r || !ended) return@launch
            val up = UpNext(
                BookRef(r.library, book.bookKey), book.title, book.authorList.joinToString(", "), book.coverUri,
                fromQueue = book.bookKey in prefs().bookQueue,
            )
            view = view.copy(upNext = up)
            publish()
        }
    }

    /** The player failed; the next play tries again where it failed. */
    fun onError(message: String) {
        val r = ref ?: return
        view = view.copy(error = message)
        stopped(r)
        save()
        publish()
    }

    /** Stops playback from outside, with a notice. */
    fun hold(notice: PlayerNotice) {
        pause()
        view = view.copy(notice = notice)
        publish()
        _events.tryEmit(PlayerEvent.Held(notice))
    }

    /** Once a second: timers, periodic progress, changed prefs and the fresh position. */
    fun tick() {
        val now = clock()
        val elapsed = (now - lastTick).coerceAtLeast(0)
        lastTick = now
        trace?.tick()
        applyPrefs(prefs())
        // The sleep timer and the periodic save run only while playing.
        if (ref != null && player.isPlaying) {
            sleepTick(elapsed)
            if (now - savedAt >= SAVE_EVERY_MS) save()
        }
        val up = view.upNext
        if (up != null && up.counting) {
            // Counts whole seconds; at 1 second left, the next book starts instead of the count
            // reaching 0.
            if (up.secondsLeft <= 1) playUpNext() else view = view.copy(upNext = up.copy(secondsLeft = up.secondsLeft - 1))
        }
        publish()
    }

    /** A position synced from another device moves a paused book there. */
    fun onProgressImported(keys: Set<String>) {
        val r = ref ?: return
        if (r.key !in keys || player.isPlaying) return
        val s = store(r.library) ?: return
        scope.launch {
            val p = runCatching { s.progressOnce(r.key) }.getOrNull() ?: return@launch
            // Checked again after the read, because the book or the playback may have changed
            // meanwhile.
            if (ref != r || player.isPlaying) return@launch
            progress = p
            // The imported row may carry another speed or equalizer, so both are pushed again.
            applied = null
            applyPrefs(prefs())
            // Moves without saving, so the imported position is not written straight back.
            moveTo(p.positionMs)
            publish()
        }
    }

    /** Writes the progress and empties the player. */
    fun unload() {
        // Reports the stop first, because leaveBook pauses without telling the trace.
        ref?.let { if (player.isPlaying) stopped(it) }
        leaveBook()
        // Bumped so that a load still running does not land after the unload.
        loads++
        ref = null
        progress = null
        starts = emptyList()
        sleepEndMs = null
        player.setItems(emptyList(), 0, 0)
        player.volume = 1f
        view = PlayerState()
        publish()
    }

    /** The app goes: progress and a pending stop are written now. */
    fun onAppLeft() {
        save()
        trace?.left()
    }

    private fun save() {
        val r = ref ?: return
        val base = progress ?: return
        // A held library gets no write, and the in-memory row keeps its older position.
        if (pushGate.held(r.library)) return
        val s = store(r.library) ?: return
        val now = clock()
        // Every save marks the book as played now, and as finished exactly while ended is set.
        val p = base.copy(positionMs = positionMs(), updatedAt = now, finished = ended, lastPlayedAt = now)
        progress = p
        savedAt = now
        // Undispatched, so the writes queue on the lock in the order they were made.
        writes.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                saving.withLock { s.saveProgress(p) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is shown on the controller's thread, and only while the same book is
                // still loaded.
                scope.launch {
                    if (ref != r) return@launch
                    view = view.copy(notice = PlayerNotice.REMOTE_FAILED)
                    publish()
                }
            }
        }
    }

    private fun publish() {
        val pos = positionMs()
        val playing = ref != null && player.isPlaying
        val night = nightOn(prefs())
        view = view.copy(
            positionMs = pos,
            chapterIndex = ChapterList.indexAt(view.chapters, pos),
            isPlaying = playing,
            nightOn = night,
            nightWaiting = night && view.sleepRemainingMs == null && !playing,
        )
        _state.value = view
    }

    companion object {
        const val MIN_SPEED = 0.5f
        const val MAX_SPEED = 2f

        /** While playing, progress is written this often. */
        const val SAVE_EVERY_MS = 15_000L

        /** Further into a chapter than this, "previous chapter" goes to its start. */
        const val RESTART_MS = 3_000L

        /** A load that takes longer fails. */
        const val LOAD_TIMEOUT_MS = 15_000L

        // Load failures.
        const val NO_LIBRARY = "NO_LIBRARY"
        const val NO_BOOK = "BOOK_GONE"
        const val NO_FILES = "NO_FILES"
        const val TIMEOUT = "TIMEOUT"
    }
}
