package galvinix.desktop.web

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.PlayableChapter
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity
import galvinix.app.data.StopEntity
import galvinix.app.library.DownloadQuestion
import galvinix.app.library.LibraryId
import galvinix.app.library.NewLibraryQuestions
import galvinix.app.ratings.RatingSearch
import galvinix.app.share.Away
import galvinix.app.ui.formatDurationShort
import galvinix.app.ui.formatTime
import galvinix.app.ui.book.BookDetails
import galvinix.app.ui.book.BookText
import galvinix.app.ui.book.RatingText
import galvinix.app.ui.book.RowFold
import galvinix.app.ui.bookmarks.BookmarkView
import galvinix.app.ui.library.LandscapeLayout
import galvinix.app.ui.library.LibraryLayout
import galvinix.app.ui.library.LibraryRow
import galvinix.app.ui.library.NoteHost
import galvinix.app.ui.library.NotePane
import galvinix.app.ui.library.Pane
import galvinix.app.ui.library.PortraitLayout
import galvinix.app.ui.library.RowBadge
import galvinix.app.ui.library.RowText
import galvinix.desktop.AppPrefs
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

// ---- library: layout ----------------------------------------------------------------------

private fun layout(landscape: Boolean, p: AppPrefs): LayoutDto {
    val lay = LibraryLayout.resolve(
        narrow = true, landscape = landscape,
        portrait = PortraitLayout.parse(p.narrowLayout),
        landscapeOpt = LandscapeLayout.parse(p.wideLayout),
        columns = p.cardColumns,
    )
    // The list fraction goes out as a whole percent, so 0.375 becomes 38.
    return LayoutDto(
        style = lay.style.name,
        columns = lay.columns,
        twoColumnBook = lay.pane == Pane.BOOK,
        listFraction = Math.round(lay.listFraction * 100),
        dualRail = lay.twoColumnBook,
        notesBesideList = NotePane.place(lay, NoteHost.BESIDE_LIST).name,
        notesOnBookPage = NotePane.place(lay, NoteHost.BOOK_PAGE).name,
    )
}

// ---- library: rows ----------------------------------------------------------------------

private fun row(r: LibraryRow, t: Texts, library: LibraryId, other: Boolean): RowDto {
    val b = r.book
    // Only rows from another library carry a badge, so local rows always have a null badge and a
    // null label.
    val badge = if (other) RowBadge.of(b) else null
    return RowDto(
        key = b.bookKey,
        title = b.title,
        author = RowText.author(b, t),
        meta = RowText.meta(r, t),
        progress = r.fraction,
        badge = badge?.name,
        badgeLabel = when (badge) {
            // This covers every badge without an else branch. A new RowBadge value will not
            // compile until it gets a label here.
            null -> null
            RowBadge.UNIDENTIFIED -> t["library_badge_unidentified"]
            RowBadge.UNCERTAIN -> t["library_badge_uncertain"]
        },
        read = r.read,
        description = b.description,
        coverUrl = coverUrl(b, library),
        notes = r.hasNotes,
        noteLine = r.noteLine,
    )
}

// ---- book page -----------------------------------------------------------------------------------

// Cover route for a book, or null when it has no cover.
fun coverUrl(b: BookEntity, library: LibraryId = LibraryId.LOCAL, named: Boolean = false): String? =
    coverUrl(b.bookKey, b.coverUri, library, named)

/**
 * A cover route from the book key and its cover URI. The `v` parameter changes
 * with the cover URI, so a new cover gets a new URL.
 *
 * The library is left off the URL for the local library unless [named] is set.
 */
fun coverUrl(key: String, coverUri: String?, library: LibraryId, named: Boolean = false): String? {
    // A book with no cover URI gets no route at all, rather than a URL that would fail.
    coverUri ?: return null
    // The lib parameter ends in "&" so that v can always follow it. The library id is
    // form-encoded, so a space becomes "+".
    val lib = if (library.isLocal && !named) ""
        else "lib=" + URLEncoder.encode(library.value, Charsets.UTF_8) + "&"
    // The v value is the cover URI's hash in unsigned hex, so a hash of -1 gives "ffffffff". The
    // same URI always gives the same URL, and a changed URI almost always gives a new one.
    return "/api/books/$key/cover?$lib" + "v=" + Integer.toHexString(coverUri.hashCode())
}

// ---- shared library -------------------------------------------------------------------------------

// Text key for why a shared library can't be reached.
fun awayKey(away: Away): String = when (away) {
    // A new Away value will not compile until it has a text key here.
    Away.UNREACHABLE -> "library_away_unreachable"
    Away.NEEDS_CODE -> "library_away_needs_code"
}

// ---- book page -----------------------------------------------------------------------------------

/** The book page for a book from a shared library. */
private fun sharedBookDto(
    t: Texts,
    book: BookEntity,
    b: BookWithFiles,
    r: LibraryRow,
    rawChapters: List<PlayableChapter>,
    stops: List<StopEntity>,
    bookmarks: List<BookmarkEntity>,
    stars: RatingEntity?,
    own: Int?,
    dates: DateFormat,
    progress: ProgressEntity?,
    library: LibraryId,
    app: DesktopApp,
    myNotes: List<NoteCardDto>,
): BookDto {
    // Prefs are read once, so the fold counts and the empty-stops text all come from the same
    // settings snapshot.
    val prefs = app.settings.playback.value
    // A shared book has no file rows and cannot be edited. A missing own rating shows as 0 stars,
    // both on the page and in the edit form.
    return BookDto(
        key = book.bookKey,
        title = book.title,
        author = RowText.author(book, t),
        meta = listOf(
            formatDurationShort(book.durationSec),
            t["book_chapters_count", rawChapters.size],
        ).joinToString(" \u00b7 "),
        description = book.description?.takeIf { it.isNotBlank() },
        subtitle = null,
        playLabel = BookText.playLabel(progress, t),
        read = r.read,
        coverUrl = coverUrl(book, library),
        chapters = rawChapters.map {
            ChapterDto(it.index, it.title, it.startMs, formatTime(it.startMs), formatTime(it.durationMs))
        },
        stops = stops.map { s ->
            StopDto(
                s.id,
                BookText.stopTitle(s, rawChapters.getOrNull(s.chapterIndex)?.title),
                BookText.stopDetail(s, dates.format(Date(s.at)), emptyMap(), t, false),
                s.positionMs,
            )
        },
        stopsEmpty = t["book_stops_empty", prefs.stopDelaySec],
        bookmarks = BookmarkView.rowsOf(b, bookmarks, emptyMap(), t, Locale.forLanguageTag(t.lang)),
        file = null,
        fileCount = 0,
        fileLine = "",
        files = emptyList(),
        chaptersShown = RowFold.clamp(prefs.chaptersShown),
        bookmarksShown = RowFold.clamp(prefs.bookmarksShown),
        stopsShown = RowFold.clamp(prefs.stopsShown),
        notesShown = RowFold.clamp(prefs.notesShown),
        stopsShowAll = t["book_show_all", stops.size],
        chaptersShowAll = t["book_show_all", rawChapters.size],
        bookmarksShowAll = t["book_show_all", bookmarks.size],
        // Location and file rows are left out of the details.
        details = BookDetails.rows(book, b.files, null, rawChapters.size, null)
            .filter { it.key != "location" && it.key != "files" }
            .map { DetailDto(t[it.label], it.value) },
        edit = EditDto(rating = own ?: 0),
        ratingLine = RatingText.line(book, stars, t),
        ratingUrl = RatingText.url(book, stars),
        ownStars = own ?: 0,
        ownLine = RatingText.ownLine(own, t),
        ratingAsk = RatingAskDto(
            action = t["book_rating_action"],
            state = RatingText.state(book, stars, t),
            stars = null,
            message = null,
        ),
        editable = false,
        notes = myNotes,
    )
}

/** The wording a search came back with; null when it found one. */
private fun ratingMessage(outcome: RatingSearch.Outcome, t: Texts, text: String?) = when (outcome) {
    // NONE passes the search's own text through, and that text may be null. The other failures get
    // fixed wording.
    RatingSearch.Outcome.FOUND -> null
    RatingSearch.Outcome.NONE -> text
    RatingSearch.Outcome.NO_ANSWER -> t["book_rating_failed"]
    RatingSearch.Outcome.UNAVAILABLE -> t["book_rating_unavailable"]
    RatingSearch.Outcome.MODEL_FAILED -> t["book_rating_model_failed"]
}

/** The download choices for [kind], taken from the settings page's choices. */
private fun downloadChoices(
    app: DesktopApp,
    kind: DownloadQuestion.Kind,
): List<ChoiceDto> {
    // Any kind other than COVERS uses the description choices.
    val which = if (kind == DownloadQuestion.Kind.COVERS) "coverDownload" else "descriptionDownload"
    // getValue throws if the key is missing. Both keys must stay in the map that choices builds
    // for the settings page.
    return choices(app.texts(), app.settings.playback.value).getValue(which)
}

private suspend fun newLibraryDto(app: DesktopApp): NewLibraryDto {
    // With no question pending, the page gets only the library name.
    val q = app.newLibrary.question()
        ?: return NewLibraryDto(
            name = app.settings.newLibrary.value.name,
        )
    val t = app.texts()
    val p = app.settings.app.value
    return NewLibraryDto(
        name = app.settings.newLibrary.value.name,
        question = NewLibraryQuestionDto(
            kind = q.kind.name,
            title = NewLibraryQuestions.title(q, t),
            body = NewLibraryQuestions.body(q, t),
            keepGoing = t["new_library_from_now_on"],
            offer = downloadChoices(app, q.kind),
            chosen = if (q.kind == DownloadQuestion.Kind.COVERS) p.coverDownload else p.descriptionDownload,
            notNow = t["new_library_not_now"],
            download = t["new_library_download"],
        ),
    )
}
