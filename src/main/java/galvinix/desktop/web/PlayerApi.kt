/*
 * Serves the web remote's player routes. It turns the desktop player's state and playback prefs
 * into a PlayerDto, and passes each command to the controller through playback.on. Most command
 * routes first call loaded(), which refuses with 409 when no book is loaded. They then run one
 * controller action and reply with playerNow, so the answer shows the state right after the
 * command. Routes that start a different book wait up to five seconds for the state flow to show
 * it before answering. The bookmark route reads and writes the library's stored marks rather than
 * the controller.
 */
package galvinix.desktop.web

import galvinix.app.data.BookmarkEntity
import galvinix.app.library.BookRef
import galvinix.app.playback.Balance
import galvinix.app.playback.EqProfile
import galvinix.app.playback.Equalizer
import galvinix.app.playback.EqualizerEdits
import galvinix.app.playback.NightSchedule
import galvinix.app.playback.PlaybackPrefs
import galvinix.app.playback.PlayerController
import galvinix.app.playback.PlayerKeys
import galvinix.app.playback.PlayerNotice
import galvinix.app.playback.PlayerState
import galvinix.app.playback.SleepChoices
import galvinix.app.playback.UpNext
import galvinix.app.ui.QueueText
import galvinix.app.ui.book.BookText
import galvinix.app.ui.bookmarks.BookmarkView
import galvinix.app.ui.formatJump
import galvinix.app.ui.formatSpeed
import galvinix.app.ui.formatTime
import galvinix.app.ui.parseTime
import galvinix.app.ui.player.BookmarkRule
import galvinix.desktop.DesktopApp
import galvinix.desktop.DesktopLimits
import galvinix.desktop.Texts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

// The web remote's player routes, answered from the desktop player's own state.

private val playerLock = Any()

/**
 * Only changed inside synchronized(playerLock) in playerNow, so each snapshot gets the next
 * number; the first one sent is 1 and the counter is never reset.
 */
private var playerSeq = 0L

/** Display name of an equalizer profile; unknown ids fall back to Flat. */
fun eqName(id: String, t: Texts): String {
    // The text key is built from the resolved profile's id, so an unknown id reads as the Flat
    // profile's name rather than a missing key.
    val profile = Equalizer.profileOf(id) ?: EqProfile.FLAT
    return t.get("eq_" + profile.id)
}

/**
 * One choice per EqProfile entry, in enum order; Custom shows the user's own name only when one
 * has been set.
 */
fun eqChoices(t: Texts, prefs: PlaybackPrefs): List<ChoiceDto> = EqProfile.entries.map {
    val text = if (it == EqProfile.CUSTOM && prefs.customName.isNotEmpty()) {
        t.get("eq_custom_named", prefs.customName)
    } else {
        t.get("eq_" + it.id)
    }
    ChoiceDto(it.id, text)
}

/**
 * The range yields 21 labels: index i is the text for balance -100 + 10 * i, so index 10 is
 * balance 0. This matches balanceMin, balanceMax and balanceStep in playerDto.
 */
fun balanceTexts(t: Texts): List<String> = (-100..100 step 10).map { Balance.text(it, t) }

/**
 * Bands of 1000 Hz and above are labelled in kHz with the frequency divided by 1000, so 1000 is
 * passed as 1; lower bands keep their Hz value.
 */
fun eqBands(t: Texts): List<String> = Equalizer.BANDS_HZ.map {
    if (it >= 1000) t.get("eq_khz", it / 1000) else t.get("eq_hz", it)
}

/** Current player state, stamped with a sequence number taken under the lock. */
fun playerNow(app: DesktopApp, t: Texts = app.texts()): PlayerDto = synchronized(playerLock) {
    // The snapshot is built and numbered under the same lock, so a higher seq always belongs to a
    // snapshot built later.
    val dto = playerDto(app, t, app.playback.controller.state.value)
    dto.copy(seq = ++playerSeq)
}

/** Everything the player screen shows, from the player's own model. */
fun playerDto(
    app: DesktopApp,
    t: Texts = app.texts(),
    s: PlayerState = app.playback.controller.state.value,
): PlayerDto {
    val prefs = app.settings.playback.value
    val ch = s.chapter
    // Chapter-relative position: with positionMs 125000, chapter start 120000 and chapter length
    // 60000, pos is 5000. The clamp keeps it in 0..durationMs, so a position before the chapter
    // start shows 0. With no chapter, the book position and book length are used.
    val pos = if (ch != null) (s.positionMs - ch.startMs).coerceIn(0L, ch.durationMs)
    else s.positionMs
    val chDur = ch?.durationMs ?: s.durationMs
    val bookKey = s.bookKey
    return PlayerDto(
        bookKey = bookKey,
        title = s.title,
        authors = s.authors,
        cover = if (bookKey != null) coverUrl(bookKey, s.coverUri, s.library) else null,
        chapterTitle = ch?.title.orEmpty(),
        chapterIndex = s.chapterIndex,
        chapterCount = s.chapters.size,
        chapterOf = if (s.chapters.isEmpty()) ""
        else t.get("player_chapter_of", s.chapterIndex + 1, s.chapters.size),
        positionMs = s.positionMs,
        durationMs = s.durationMs,
        chapterPositionMs = pos,
        chapterDurationMs = chDur,
        position = formatTime(pos),
        remaining = t.get("player_remaining", formatTime(chDur - pos)),
        bookPosition = t.get(
            "player_book_position",
            formatTime(s.positionMs),
            formatTime(s.durationMs),
        ),
        playLabel = BookText.playLabel(s.positionMs, s.durationMs, t),
        isPlaying = s.isPlaying,
        speed = s.speed,
        speedText = formatSpeed(s.speed),
        boostDb = s.boostDb,
        boostText = t.get("player_boost_db", s.boostDb),
        sleepRemaining = s.sleepRemainingMs?.let {
            // A timer started by the night schedule uses its own text key.
            val key = if (s.sleepByNight) "player_sleep_remaining_night" else "player_sleep_remaining"
            t.get(key, formatTime(it))
        },
        error = s.error?.let { t.get("desktop_cannot_play") },
        notice = s.notice?.let { t.get(noticeKey(it)) },
        skipBackSec = prefs.skipBackSec,
        skipForwardSec = prefs.skipForwardSec,
        skip2 = prefs.skip2Enabled,
        skip2BackSec = prefs.skip2BackSec,
        skip2ForwardSec = prefs.skip2ForwardSec,
        skipBackLabel = t.get("player_skip_back", prefs.skipBackSec),
        skipForwardLabel = t.get("player_skip_forward", prefs.skipForwardSec),
        skip2BackText = t.get("player_skip2_back", formatJump(prefs.skip2BackSec)),
        skip2ForwardText = t.get("player_skip2_forward", formatJump(prefs.skip2ForwardSec)),
        sleepMinutes = SleepChoices.MINUTES,
        sleepActive = s.sleepRemainingMs != null,
        nightOn = s.nightOn,
        nightWaiting = s.nightWaiting.takeIf { it }?.let {
            // takeIf turns a false nightWaiting into null, so this text is only built while the
            // night timer is waiting. A length of 0 minutes means "until chapter end".
            val minutes = NightSchedule.length(prefs.nightSleepMin)
            val length = when (minutes) {
                0 -> t.get("player_sleep_chapter_end")
                else -> t.get("player_sleep_minutes", minutes)
            }
            t.get("player_night_waiting", length)
        },
        minSpeed = PlayerController.MIN_SPEED,
        maxSpeed = PlayerController.MAX_SPEED,
        maxBoostDb = DesktopLimits.MAX_BOOST_DB,
        chapterStartMs = ch?.startMs ?: 0L,
        equalizer = s.equalizer,
        equalizerChoice = s.equalizerChoice,
        equalizerText = eqName(s.equalizer, t),
        equalizerChoices = listOf(
            ChoiceDto("", t.get("eq_default", eqName(Equalizer.effective(null, prefs).id, t))),
        ) + eqChoices(t, prefs),
        equalizerSelected = Equalizer.profileOf(s.equalizerChoice)?.id ?: "",
        showCustomBands = s.equalizer == EqProfile.CUSTOM.id,
        customGains = prefs.customGains,
        eqBands = eqBands(t),
        eqMinDb = Equalizer.MIN_DB,
        eqMaxDb = Equalizer.MAX_DB,
        eqGains = Equalizer.gainsOf(
            Equalizer.profileOf(s.equalizer) ?: EqProfile.FLAT,
            prefs.customGains,
        ),
        copyWarns = EqualizerEdits.overwritesCustom(prefs),
        savedCurves = prefs.savedCurves.map { it.name },
        customName = prefs.customName,
        balance = Balance.clamp(prefs.balance),
        balanceText = Balance.text(prefs.balance, t),
        balanceTexts = balanceTexts(t),
        balanceMin = -100,
        balanceMax = 100,
        balanceStep = 10,
        volumePercent = s.volumePercent,
        volumeText = t.get("player_volume", s.volumePercent),
        keys = PlayerKeys.NAMES,
        upNext = s.upNext?.let { upNextDto(it, t) },
        noPlayer = if (app.playback.canPlay) null
        else t.get("desktop_no_player"),
    )
}

/**
 * Header and mini text come from QueueText, and the cover URL is built from the queued book's key
 * and library.
 */
fun upNextDto(u: UpNext, t: Texts): UpNextDto {
    val head = QueueText.head(u, t)
    val mini = QueueText.mini(u, t)
    return UpNextDto(
        head,
        u.title,
        u.authors,
        coverUrl(u.ref.key, u.coverUri, u.ref.library),
        u.fraction,
        mini,
    )
}

/**
 * Registers every player route; all of them but the bookmark route reply with answer(), so the
 * page can replace its whole player view from any reply.
 */
fun WebServer.playerApi(app: DesktopApp) {
    val playback = app.playback

    // Goes through playerNow, not playerDto, so every reply carries a sequence number.
    fun answer(): Reply = Reply.json(playerNow(app))

    /** Rejects commands that need a loaded book when nothing is loaded. */
    fun loaded(): String =
        playback.controller.state.value.bookKey ?: throw ApiError(409, "player_nothing_loaded")

    get("/api/player") {
        answer()
    }

    /** The player screen as it would look at the given position, without seeking. */
    get("/api/player/at") { call ->
        loaded()
        // A missing or non-numeric positionMs is rejected with 400.
        val ms = call.query["positionMs"]?.toLongOrNull() ?: throw ApiError(400, "desktop_failed")
        val state = playback.controller.state.value
        // Clamped to the book length, so a negative value previews the start.
        val abs = ms.coerceIn(0L, state.durationMs)
        // Picks the last chapter starting at or before the position: with chapters starting at 0,
        // 60000 and 120000, a position of 90000 gives index 1. indexOfLast returns -1 for no match
        // or an empty list, which becomes 0.
        val chapter = state.chapters.indexOfLast { it.startMs <= abs }.coerceAtLeast(0)
        // Only a copy of the state is changed, so the preview never moves the player.
        Reply.json(playerDto(app, s = state.copy(chapterIndex = chapter, positionMs = abs)))
    }

    post("/api/player/play") { call ->
        if (!playback.canPlay) throw ApiError(409, "desktop_no_player")
        val c = call.json<PlayCommand>()
        val libId = app.active().id
        // The book must still exist in the active library, or the request ends with 404.
        if (app.active().books.bookOnce(c.bookKey) == null) throw ApiError(404, "book_gone")
        val ref = BookRef(libId, c.bookKey)
        // playback.on returns the block's result, here whether the requested book was already
        // loaded.
        val sameBook = playback.on {
            when {
                // Only a different book is loaded; the current one is seeked and resumed.
                state.value.bookKey != ref.key || state.value.library != ref.library -> {
                    // Starts the new book at c.positionMs, which may be null.
                    load(ref, true, c.positionMs)
                    false
                }
                else -> {
                    // For the loaded book, the player only seeks when a position was given and
                    // only resumes when paused; nothing is reloaded.
                    c.positionMs?.let { ms -> seek(ms) }
                    if (!state.value.isPlaying) playPause()
                    true
                }
            }
        }
        // Give a fresh load a moment to land so the answer shows the new book.
        if (!sameBook) withTimeoutOrNull(5000L) {
            // first suspends until a state shows the requested book. After 5000 ms the wait ends
            // quietly and the reply shows whatever state is current.
            playback.controller.state.first { it.bookKey == ref.key && it.library == ref.library }
        }
        answer()
    }

    post("/api/player/playPause") {
        loaded()
        // Toggles, so the result depends on the state at the moment the command runs.
        playback.on { playPause() }
        answer()
    }

    /** Only starts playback; harmless when already playing. */
    post("/api/player/resume") {
        loaded()
        playback.on { if (!state.value.isPlaying) playPause() }
        answer()
    }

    // Also stops a pending up-next countdown.
    post("/api/player/pause") {
        playback.on {
            // No loaded() check here, so pausing with nothing loaded is a no-op that still answers
            // with the current state.
            if (state.value.isPlaying || state.value.upNext != null) pause()
        }
        answer()
    }

    /** Plays the queued next book immediately. */
    post("/api/player/upnext/play") {
        // started is the queued book's ref, or null when nothing is queued; playUpNext runs only
        // in the first case.
        val started = playback.on {
            state.value.upNext?.ref?.also { playUpNext() }
        }
        // Same bounded wait as /play, so the reply tends to show the queued book once it has
        // loaded.
        if (started != null) withTimeoutOrNull(5000L) {
            playback.controller.state.first { it.bookKey == started.key && it.library == started.library }
        }
        answer()
    }

    post("/api/player/upnext/stop") {
        playback.on { cancelUpNext() }
        answer()
    }

    post("/api/player/seek") { call ->
        loaded()
        val c = call.json<SeekCommand>()
        // The position is passed as sent; range handling is left to the controller.
        playback.on { seek(c.positionMs) }
        answer()
    }

    // A hand-typed position is rejected before anything moves.
    post("/api/player/seekText") { call ->
        loaded()
        val c = call.json<SeekTextCommand>()
        // parseTime returning null means unreadable text, answered with 400 before the player is
        // touched.
        val ms = parseTime(c.text)
            ?: throw ApiError(400, "player_go_to_time_invalid")
        playback.on { seek(ms) }
        answer()
    }

    post("/api/player/skip") { call ->
        loaded()
        val c = call.json<SkipCommand>()
        playback.on { skip(c.seconds) }
        answer()
    }

    post("/api/player/skipBack") { loaded(); playback.on { skipBack() }; answer() }
    post("/api/player/skipForward") { loaded(); playback.on { skipForward() }; answer() }

    post("/api/player/previousChapter") { loaded(); playback.on { previousChapter() }; answer() }
    post("/api/player/nextChapter") { loaded(); playback.on { nextChapter() }; answer() }

    post("/api/player/chapter") { call ->
        loaded()
        val c = call.json<ChapterCommand>()
        // The index is passed as sent; seekToChapter decides what an out-of-range index does.
        playback.on { seekToChapter(c.index) }
        answer()
    }

    post("/api/player/speed") { call ->
        loaded()
        val c = call.json<SpeedCommand>()
        // NaN/Infinity cannot be clamped into a speed.
        if (c.speed.isInfinite() || c.speed.isNaN()) throw ApiError(400, "desktop_failed")
        // Finite speeds outside MIN_SPEED..MAX_SPEED are pulled to the nearest bound.
        playback.on { setSpeed(c.speed.coerceIn(PlayerController.MIN_SPEED, PlayerController.MAX_SPEED)) }
        answer()
    }

    post("/api/player/equalizer") { call ->
        loaded()
        val c = call.json<EqualizerCommand>()
        // An unknown id clears the book's own choice.
        val prof = c.id?.takeIf { Equalizer.profileOf(it) != null }
        playback.on { setBookEqualizer(prof) }
        answer()
    }

    /** Copies a fixed profile into the custom slot and switches the book to it. */
    post("/api/player/equalizer/copy") { call ->
        loaded()
        val c = call.json<EqualizerCommand>()
        // fixedProfile throws 400 for a bad id before the settings are changed.
        val source = fixedProfile(c.id)
        // The copy is stored with the source profile's name in the current language, then the book
        // is switched to Custom.
        app.settings.update {
            EqualizerEdits.copyToCustom(it, source, eqName(source.id, app.texts()))
        }
        playback.on { setBookEqualizer(EqProfile.CUSTOM.id) }
        answer()
    }

    post("/api/player/boost") { call ->
        loaded()
        val c = call.json<BoostCommand>()
        // Negative boosts become 0 and values above MAX_BOOST_DB become MAX_BOOST_DB.
        playback.on { setBoostDb(c.db.coerceIn(0, DesktopLimits.MAX_BOOST_DB)) }
        answer()
    }

    /** The remote shares the desktop's key map, so both react alike. */
    post("/api/player/key") { call ->
        loaded()
        val c = call.json<KeyCommand>()
        // A key name PlayerKeys does not know is answered with 400.
        val key = PlayerKeys.of(c.key)
            ?: throw ApiError(400, "desktop_failed")
        // Inside playback.on, this is the controller, which PlayerKeys.press acts on.
        playback.on { PlayerKeys.press(this, key) }
        answer()
    }

    post("/api/player/sleep") { call ->
        loaded()
        val c = call.json<SleepCommand>()
        // Minutes are kept between 1 and 1440 (one day): 0 becomes 1 and 2000 becomes 1440.
        playback.on { startSleepTimer(c.minutes.coerceIn(1, 24 * 60)) }
        answer()
    }

    post("/api/player/sleepChapterEnd") {
        loaded()
        playback.on { startSleepTimerUntilChapterEnd() }
        answer()
    }

    post("/api/player/sleepExtend") {
        loaded()
        playback.on { extendSleepTimer() }
        answer()
    }

    post("/api/player/sleepCancel") {
        loaded()
        playback.on { cancelSleepTimer() }
        answer()
    }

    // Adds a bookmark at the current position, or reports the one already there.
    post("/api/player/bookmark") {
        // Book, library and position are read in one block, so all three describe the same moment.
        val (bookKey, library, positionMs) = playback.on {
            Triple(state.value.bookKey, state.value.library, positionMs())
        }
        if (bookKey == null) throw ApiError(409, "player_nothing_loaded")
        // A library id the app no longer knows is treated as nothing loaded.
        val lib = app.libraries.byId(library)
            ?: throw ApiError(409, "player_nothing_loaded")
        val t = app.texts()
        // BookmarkRule.samePlace compares the stored marks' positions with the current one; a
        // match is reused instead of adding a duplicate.
        val existing = BookmarkRule.samePlace(
            lib.marks.bookmarksOnce(bookKey),
            positionMs,
        ) { it.positionMs }
        // A new mark's id comes from addBookmark; it records this device and the current time.
        val id = existing?.id ?: run {
            lib.marks.addBookmark(
                BookmarkEntity(
                    bookKey = bookKey,
                    positionMs = positionMs,
                    note = null,
                    at = System.currentTimeMillis(),
                    deviceId = app.settings.deviceId,
                ),
            )
        }
        // The row lets the page show the mark without reloading its list.
        val withFiles = lib.books.bookOnce(bookKey)
        // row is null when the book is not found or the id does not match exactly one mark.
        val row = withFiles?.let {
            // Device names are only looked up for libraries with an editor.
            val names = if (lib.editor == null) emptyMap() else deviceNames(app)
            // Rows are built for only the mark with this id, so singleOrNull yields the single row
            // or null.
            BookmarkView.rowsOf(
                it,
                lib.marks.bookmarksOnce(bookKey).filter { b -> b.id == id },
                names,
                t,
                Locale.forLanguageTag(t.lang),
            ).singleOrNull()
        }
        // added is true only when a new mark was stored; the message key follows the same test.
        Reply.json(
            BookmarkAnswer(
                added = existing == null,
                message = t.get(if (existing == null) "player_bookmark_added" else "player_bookmark_exists"),
                id = id,
                row = row,
            ),
        )
    }

}

/** Text key for a player notice. */
fun noticeKey(notice: PlayerNotice): String = when (notice) {
    // As an expression, the when must cover every PlayerNotice value, so a new notice will not
    // compile until it gets a key here.
    PlayerNotice.LIBRARY_UNREACHABLE -> "player_notice_unreachable"
    PlayerNotice.LIBRARY_NEEDS_CODE -> "player_notice_needs_code"
    PlayerNotice.BOOK_GONE -> "player_notice_book_gone"
    PlayerNotice.REMOTE_FAILED -> "player_notice_failed"
}

/**
 * A fixed profile to copy from: any id that is not a named profile, and
 * Custom itself, is rejected.
 */
fun fixedProfile(id: String?): EqProfile {
    // A null id, an unknown id or Custom all end in ApiError 400, which stops /equalizer/copy
    // before it changes anything.
    return Equalizer.profileOf(id)
        ?.takeIf { it != EqProfile.CUSTOM }
        ?: throw ApiError(400, "desktop_failed")
}
