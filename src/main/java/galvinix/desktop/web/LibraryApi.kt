/*
 * Serves the library page's JSON and cover routes on a WebServer. Each handler reads the active
 * library (its books, its marks and an optional editor) and the settings from DesktopApp, gets
 * texts in the user's language from Texts, and shapes the results into DTOs returned through
 * Reply. Whether the active library has an editor decides several things: the full editable book
 * page or the reduced one from sharedBookDto, whether rows carry badges, and which folders covers
 * may be read from. Routes that change data first check that the book exists, then write with the
 * current time and return an empty reply. Failures are thrown as ApiError with an HTTP status and
 * a text key.
 */
package galvinix.desktop.web

import galvinix.app.covers.CoverBackfill
import galvinix.app.covers.CoverDownload
import galvinix.app.covers.ImageSniff
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ChapterList
import galvinix.app.data.DescriptionResolver
import galvinix.app.data.PlayableChapter
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity
import galvinix.app.data.StopEntity
import galvinix.app.descriptions.DescriptionPolicy
import galvinix.app.library.DownloadQuestion
import galvinix.app.library.LibraryId
import galvinix.app.library.NewLibraryQuestions
import galvinix.app.ratings.RatingPolicy
import galvinix.app.ratings.RatingSearch
import galvinix.app.share.Away
import galvinix.app.share.LibraryReach
import galvinix.app.share.reachNow
import galvinix.app.ui.book.BookDetails
import galvinix.app.ui.book.BookSource
import galvinix.app.ui.book.BookText
import galvinix.app.ui.book.RatingText
import galvinix.app.ui.book.RowFold
import galvinix.app.ui.bookmarks.BookmarkView
import galvinix.app.ui.formatDurationShort
import galvinix.app.ui.formatTime
import galvinix.app.ui.library.LandscapeLayout
import galvinix.app.ui.library.LibraryLayout
import galvinix.app.ui.library.LibraryOrder
import galvinix.app.ui.library.LibraryRow
import galvinix.app.ui.library.LibraryRows
import galvinix.app.ui.library.LibraryView
import galvinix.app.ui.library.NoteHost
import galvinix.app.ui.library.NotePane
import galvinix.app.ui.library.Pane
import galvinix.app.ui.library.PaneBook
import galvinix.app.ui.library.PortraitLayout
import galvinix.app.ui.library.RowBadge
import galvinix.app.ui.library.RowText
import galvinix.app.ui.library.SectionKind
import galvinix.desktop.AppPrefs
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.flow.first

/**
 * Routes of the library page: the list, a book's details, ratings, read
 * marks, stops, bookmarks, covers and the page's texts.
 */
fun WebServer.libraryApi(app: DesktopApp) {
    get("/api/library") { call ->
        val t = app.texts()
        // A single settings snapshot feeds the view, the order, the recent-section flags and both
        // layouts, so they all describe the same moment.
        val prefs = app.settings.app.value

        // The sections and the count line are built from the same rows, so
        // they cannot disagree.
        val query = call.query["q"].orEmpty()
        // The active library is fetched once, so the books, marks and editor flag below all come
        // from the same library even if another library becomes active during the request.
        val active = app.active()
        val books = active.books
        val marks = active.marks
        // Having an editor means the library can be edited here. This flag decides the row badges,
        // the editing field and whether the shared-library empty text is sent.
        val editing = active.editor != null
        // The same notes map is passed to both LibraryRows.of and LibraryRows.sections, so rows
        // and sections agree on which books have notes.
        val notesByKey = app.repo.allBookNotes().first().groupBy { it.bookKey }
        // Each flow is read with first(), which takes one value rather than following updates. The
        // list is therefore a snapshot taken at the time of the request.
        val all = LibraryRows.of(
            books.books().first(),
            marks.allProgress().first(),
            marks.readMarks().first(),
            books.ratings().first(),
            marks.ownRatings().first(),
            notesByKey,
        )
        // When away is null, both away fields of the reply are null too.
        val away = LibraryReach.away(active.reachNow())
        val sections = LibraryRows.sections(
            all,
            query,
            LibraryView.parse(prefs.view),
            prefs.descending,
            prefs.recentShown,
            prefs.recentCollapsed,
            notesByKey,
            t,
        )
        // Distinct books, not section entries: a book listed in several
        // sections counts once.
        val distinct = LibraryOrder.distinctBooks(sections)
        // The counts come from two sources. all.size counts every book, while distinct counts the
        // books left after the query. For example, with 40 books and a query matching 3, the call
        // is plural("library_count_matches", 40, 3, 40).
        val summary = if (query.isBlank()) {
            t.plural("library_count", all.size, all.size)
        } else {
            t.plural("library_count_matches", all.size, distinct, all.size)
        }
        // LibraryDto is built with positional arguments, so their order must follow its
        // constructor.
        val body = LibraryDto(
            summary,
            sections.map { section ->
                SectionDto(
                    key = section.key,
                    kind = section.kind.name,
                    label = when (section.kind) {
                        // Resolved in the user's language: section ids are
                        // stable, the labels are not.
                        SectionKind.RECENT -> t.get("library_section_recent")
                        // RECENT, ALL and UNKNOWN_AUTHOR get translated labels. AUTHOR uses the
                        // author text the section itself carries.
                        SectionKind.ALL -> t.get("library_section_all")
                        SectionKind.AUTHOR -> section.label
                        // The when is used as a value, so it must cover every SectionKind. A new
                        // kind has to be given a label here.
                        SectionKind.UNKNOWN_AUTHOR -> t.get("library_unknown_author")
                    },
                    rows = section.rows.map { row(it, t, active.id, editing) },
                )
            },
            prefs.view,
            prefs.descending,
            prefs.recentCollapsed,
            all.isNotEmpty(),
            layout(true, prefs),
            layout(false, prefs),
            // A selection is kept only while that book is still listed.
            PaneBook.pick(call.query["selected"]?.takeIf { selected -> all.any { it.book.bookKey == selected } }, all),
            editing,
            away?.name,
            away?.let { t.get(awayKey(it)) },
            if (editing) null else t.get("library_empty_shared"),
        )
        // The reply also carries whether any book exists at all, so the page can tell an empty
        // library from a query with no matches.
        Reply.json(body)
    }

    // The download questions asked for a new library.
    get("/api/newlibrary") {
        // Returns only the state when no question is pending, otherwise the state plus the pending
        // question and its choices.
        Reply.json(newLibraryDto(app))
    }
    post("/api/newlibrary/answer") { call ->
        val answer = call.json<NewLibraryAnswer>()
        // The kind must match a DownloadQuestion.Kind name exactly, including case; anything else
        // is a 400.
        val kind = DownloadQuestion.Kind.entries.firstOrNull { it.name == answer.kind }
            ?: throw ApiError(400, "desktop_failed")
        // Only a value among the offered choices is accepted.
        if (downloadChoices(app, kind).none { it.value == answer.setting }) {
            // The check uses the same downloadChoices list the question was built from, so exactly
            // the offered values are accepted.
            throw ApiError(400, "desktop_failed")
        }
        // The setting name is converted with CoverDownload.fromName even when the kind is
        // descriptions.
        val done = app.newLibrary.answer(
            kind,
            answer.download,
            CoverDownload.fromName(answer.setting),
        )
        if (!done) {
            // A false result from answer becomes a 409 instead of a refreshed state.
            throw ApiError(409, "desktop_failed")
        }
        // The refreshed state is returned, so the page shows the next pending question, or none,
        // without a second request.
        Reply.json(newLibraryDto(app))
    }

    // The tapped view and the current order decide the stored view and
    // direction.
    post("/api/library/view") { call ->
        val option = LibraryView.entries.firstOrNull { it.name == call.json<ViewChange>().view }
            ?: throw ApiError(400, "desktop_failed")
        // updateApp hands over the current preferences, so the tap is judged against the stored
        // view and direction rather than what the page believes.
        app.settings.updateApp { prefs ->
            val next = LibraryOrder.tap(LibraryView.parse(prefs.view), prefs.descending, option)
            // tap returns a pair: first is the view to store and second is the descending flag.
            prefs.copy(view = next.first.name, descending = next.second)
        }
        Reply.Empty()
    }

    // The toggle is stored in the preferences.
    post("/api/library/recent") { call ->
        val collapsed = call.json<RecentChange>().collapsed
        // Only this flag changes; every other preference is kept by copy.
        app.settings.updateApp { it.copy(recentCollapsed = collapsed) }
        Reply.Empty()
    }

    get("/api/books/{key}") { call ->
        val t = app.texts()
        val key = call.params.getValue("key")
        val active = app.active()
        val marks = active.marks
        val editor = active.editor
        // A missing book stops the request with 404 before any marks, ratings or editor data are
        // read.
        val withFiles = active.books.bookOnce(key) ?: throw ApiError(404, "book_gone")
        val book = withFiles.book
        val progress = marks.progressOnce(key)
        val chapters = ChapterList.of(withFiles)
        // Maps device ids to names for the stop details. Blank names are dropped, and a library
        // without an editor gets an empty map.
        val names = editor?.syncDevices()?.first()
            ?.filter { it.name.isNotBlank() }
            ?.associate { it.deviceId to it.name }
            .orEmpty()
        // Stop times are formatted in the language of the texts, with short date and short time
        // styles.
        val df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT,
            Locale.forLanguageTag(t.lang),
        )
        // Without an editor only the book's own description can be shown.
        val shown = if (editor == null) {
            book.description?.takeIf { it.isNotBlank() }?.let {
                DescriptionResolver.Shown(it, "", null, null, null)
            }
        } else {
            // With an editor, the shown description is chosen from the file description, the
            // stored descriptions and the reader's stored choice. A null result leads to
            // descriptionEmpty being filled further down.
            DescriptionResolver.resolve(
                book.fileDescription,
                book.language,
                editor.descriptionsOnce(key),
                editor.descriptionChoiceOnce(key),
            )
        }
        // A null root, because there is no editor or no matching root, leaves the source without a
        // folder display name.
        val root = editor?.root(book.rootId)
        val source = BookSource.of(book, withFiles.files, root?.displayName)
        // The read flag is true exactly when a read mark exists for this key.
        val row = LibraryRow(book, progress, marks.readMark(key).first() != null)
        val confirmation = editor?.confirmation(key)?.first()
        val stars = active.books.rating(key).first()
        val own = marks.ownRatingOnce(key)?.stars
        val stops = marks.stops(key).first()
        val bookmarks = marks.bookmarksOnce(key)
        // The queue is given the set of every book key in the active library along with this
        // book's key and title.
        val queue = bookQueueDto(
            app,
            t,
            active.id,
            active.books.books().first().map { it.bookKey }.toSet(),
            key,
            book.title,
        )
        val myNotes = noteCards(app, key, t)

        // A library without an editor gets the reduced page. The queue is added afterwards by
        // copy, because sharedBookDto does not take it as a parameter.
        if (editor == null) {
            Reply.json(
                sharedBookDto(
                    t, book, withFiles, row, chapters, stops, bookmarks, stars, own, df, progress,
                    active.id, app, myNotes,
                ).copy(queue = queue),
            )
        } else {
            Reply.json(
                BookDto(
                    key = key,
                    title = book.title,
                    author = RowText.author(book, t),
                    meta = listOf(
                        formatDurationShort(book.durationSec),
                        t.get("book_chapters_count", chapters.size),
                    ).joinToString(separator = " · "),
                    description = shown?.text,
                    descriptionSource = shown?.let {
                        // The descriptions "files" and "custom" get fixed wording. Any other kind
                        // is described by its source and language through sourceLine.
                        when (it.kind) {
                            "files" -> t.get("book_description_from_files")
                            "custom" -> t.get("book_description_custom")
                            else -> sourceLine(it.source, it.language)
                        }
                    },
                    playLabel = BookText.playLabel(progress, t),
                    read = row.read,
                    cover = coverUrl(book, active.id),
                    chapters = chapters.map {
                        // Each chapter carries its raw start in milliseconds, used for seeking, as
                        // well as its start and duration formatted for display.
                        ChapterDto(it.index, it.title, it.startMs, formatTime(it.startMs), formatTime(it.durationMs))
                    },
                    stops = stops.map { stop ->
                        val chapter = chapters.getOrNull(stop.chapterIndex)
                        // The stop's chapter is looked up by index with getOrNull, so an index
                        // beyond the chapter list gives a null chapter title instead of an
                        // exception.
                        StopDto(
                            id = stop.id,
                            title = BookText.stopTitle(stop, chapter?.title),
                            detail = BookText.stopDetail(stop, df.format(Date(stop.at)), names, t),
                            positionMs = stop.positionMs,
                        )
                    },
                    stopsEmpty = t.get("book_stops_empty", app.settings.playback.value.stopDelaySec),
                    bookmarks = BookmarkView.rowsOf(
                        withFiles,
                        bookmarks,
                        deviceNames(app),
                        t,
                        Locale.forLanguageTag(t.lang),
                    ),
                    badge = RowBadge.of(book)?.name,
                    candidates = book.candidates.size,
                    sourceFolder = source.location,
                    files = source.files,
                    chaptersLimit = RowFold.clamp(app.settings.playback.value.chaptersShown),
                    bookmarksLimit = RowFold.clamp(app.settings.playback.value.bookmarksShown),
                    stopsLimit = RowFold.clamp(app.settings.playback.value.stopsShown),
                    notesLimit = RowFold.clamp(app.settings.playback.value.notesShown),
                    showAllStops = t.get("book_show_all", stops.size),
                    showAllChapters = t.get("book_show_all", chapters.size),
                    showAllBookmarks = t.get("book_show_all", bookmarks.size),
                    identify = identifyDto(app, t, book, confirmation, call.query["run"]),
                    details = BookDetails.rows(
                        book,
                        withFiles.files,
                        root?.displayName,
                        chapters.size,
                        confirmation,
                    ).map { DetailDto(t.get(it.label), it.value) },
                    notes = book.notes.takeIf { app.settings.playback.value.showIdentificationNotes && it.isNotBlank() },
                    edit = editDto(book, source, t, own ?: 0),
                    covers = coversDto(app, t, book),
                    coverQuery = CoverBackfill.query(book),
                    descriptions = descriptionOptions(t, book, editor.descriptionsOnce(key), shown),
                    descriptionQuery = DescriptionPolicy.query(book),
                    descriptionEmpty = if (shown != null) null else t.get(
                        if (!book.identified) "book_description_empty_unidentified"
                        else "book_description_empty",
                    ),
                    rating = RatingText.line(book, stars, t),
                    ratingUrl = RatingText.url(book, stars),
                    ownStars = own ?: 0,
                    ownRating = RatingText.ownLine(own, t),
                    ratingAsk = RatingText.ask(book, stars).let { ask ->
                        RatingAskDto(
                            label = t.get("book_rating_action"),
                            state = RatingText.state(book, stars, t),
                            ok = ask.ok?.let { t.get(it) },
                            remove = ask.remove?.let { t.get(it) },
                        )
                    },
                    queue = queue,
                    myNotes = myNotes,
                ),
            )
        }
    }

    // Looks the rating up online; when nothing is found and a translation is
    // possible, the answer offers to search with a translated title instead.
    post("/api/books/{key}/rating") { call ->
        val t = app.texts()
        // This route needs an editor, because the existence check goes through app.editor() rather
        // than the active library's books.
        val key = call.params.getValue("key")
        app.editor().bookOnce(key) ?: throw ApiError(404, "book_gone")
        val outcome = app.online.rateNow(key)
        // An empty result only offers the translated search when translating is possible. In that
        // case the message is null and the ask carries the question and its button.
        if (outcome == RatingSearch.Outcome.NONE && app.online.canTranslate()) {
            return@post Reply.json(
                RatingAnswerDto(
                    null,
                    RatingAskDto(
                        label = t.get("book_rating_action"),
                        question = t.get("book_rating_translate_offer"),
                        ok = t.get("book_rating_translate"),
                    ),
                ),
            )
        }
        // For NONE without translation, the caller's own "book_rating_none" text is the message. A
        // FOUND result sends a null message.
        Reply.json(RatingAnswerDto(ratingMessage(outcome, t, t.get("book_rating_none"))))
    }

    // The reader's own stars, kept apart from the looked-up rating.
    put("/api/books/{key}/rating/own") { call ->
        val key = call.params.getValue("key")
        val active = app.active()
        active.books.bookOnce(key) ?: throw ApiError(404, "book_gone")
        val body = call.json<OwnRatingChange>()
        // The stars are stored as sent, together with the current time; no range check happens in
        // this route.
        active.marks.setOwnRating(key, body.stars, System.currentTimeMillis())
        Reply.Empty()
    }

    // Saves the rating in its removed state.
    delete("/api/books/{key}/rating") { call ->
        val editor = app.editor()
        val book = editor.bookOnce(call.params.getValue("key"))?.book ?: throw ApiError(404, "book_gone")
        // RatingPolicy.removed builds the removed rating for this book at the current time, and
        // saveRating stores it.
        editor.saveRating(RatingPolicy.removed(book, System.currentTimeMillis()))
        Reply.Empty()
    }

    post("/api/books/{key}/rating/translate") { call ->
        val t = app.texts()
        val key = call.params.getValue("key")
        app.editor().bookOnce(key) ?: throw ApiError(404, "book_gone")
        // A null result from translateRating is reported as 409.
        val outcome = app.online.translateRating(key)
            ?: throw ApiError(409, "desktop_failed")
        val message = when {
            // A found rating names the translated title it was found under, or an empty string
            // when no title came back.
            outcome.outcome == RatingSearch.Outcome.FOUND ->
                t.get("book_rating_found_as", outcome.title.orEmpty())
            else -> ratingMessage(outcome.outcome, t, t.get("book_rating_translate_none"))
        }
        Reply.json(RatingAnswerDto(message))
    }

    get("/api/books/{key}/cover") { call ->
        val libId = call.query["lib"]
        // The lib parameter picks a library by id, and an unknown id is a 404. Without the
        // parameter the active library is used, which matches coverUrl leaving lib off for the
        // local library.
        val library = if (libId != null) {
            app.libraries.byId(LibraryId(libId))
                ?: throw ApiError(404, "desktop_failed")
        } else {
            app.active()
        }
        val book = library.books.bookOnce(call.params.getValue("key"))?.book
            ?: throw ApiError(404, "book_gone")
        val editor = library.editor
        // The allowed folders are resolved with toRealPath, so later prefix checks compare real
        // paths. Any folder that fails to resolve is simply left out.
        val allowedDirs = if (editor == null) {
            // Without an editor covers come only from the remote-cover cache.
            listOfNotNull(
                runCatching { app.dirs.remoteCovers.toRealPath() }.getOrNull(),
            )
        } else {
            // Each root's tree URI is turned into a path. A URI that is not a file URI, or a
            // folder that no longer exists, is dropped by runCatching.
            editor.roots().first().mapNotNull { root ->
                runCatching { Path.of(URI(root.treeUri)).toRealPath() }.getOrNull()
            } + listOfNotNull(runCatching { app.dirs.covers.toRealPath() }.getOrNull())
        }
        // Only a regular file inside one of the allowed folders, and only
        // bytes recognised as an image, are served; anything else is a 404.
        val path = runCatching {
            // A null coverUri throws inside runCatching and ends as a 404, like an unresolvable
            // path. toRealPath follows links, so the startsWith check below sees where the file
            // really lies, and Path.startsWith compares whole name elements rather than
            // characters.
            Path.of(URI(book.coverUri!!)).toRealPath()
        }.getOrNull()?.takeIf { file ->
            Files.isRegularFile(file) && allowedDirs.any { file.startsWith(it) }
        } ?: throw ApiError(404, "desktop_failed")
        // The whole file is read into memory before the type is known.
        val bytes = runCatching { Files.readAllBytes(path) }.getOrNull()
            ?: throw ApiError(404, "desktop_failed")
        // The content type comes from sniffing the bytes, not from the file name. Bytes that are
        // not recognised as an image give a 404.
        val type = ImageSniff.type(bytes)
            ?: throw ApiError(404, "desktop_failed")
        Reply.Bytes(bytes, type)
    }

    post("/api/books/{key}/read") { call ->
        val key = call.params.getValue("key")
        val active = app.active()
        active.books.bookOnce(key) ?: throw ApiError(404, "book_gone")
        // One timestamp is taken before the branch and used for whichever write happens.
        val now = System.currentTimeMillis()
        val body = call.json<ReadChange>()
        // Marking read records this device; unmarking only needs the time.
        if (body.read) active.marks.markRead(key, app.settings.deviceId, now)
        else active.marks.unmarkRead(key, now)
        Reply.Empty()
    }

    delete("/api/stops/{id}") { call ->
        val marks = app.active().marks
        // The id must parse as a Long; any other text is a 400 before marks are touched.
        val stopId = call.params.getValue("id").toLongOrNull()
            ?: throw ApiError(400, "desktop_failed")
        // The current time is passed along with the id.
        marks.deleteStop(stopId, System.currentTimeMillis())
        Reply.Empty()
    }

    delete("/api/bookmarks/{id}") { call ->
        val marks = app.active().marks
        // Same id rule as for stops: non-numeric ids are rejected with 400.
        val id = call.params.getValue("id").toLongOrNull()
            ?: throw ApiError(400, "desktop_failed")
        marks.deleteBookmark(id, System.currentTimeMillis())
        Reply.Empty()
    }

    // The page's texts, in the requested language when it is a known one,
    // otherwise in the app's language.
    get("/api/texts") { call ->
        val lang = call.query["lang"]?.takeIf { it in Texts.LANGS }
        // A language outside Texts.LANGS is ignored silently rather than reported as an error.
        val t = lang?.let { Texts(it) } ?: app.texts()
        // The reply's lang is the language actually used, which may differ from the one requested.
        Reply.json(TextsDto(lang = t.lang, strings = t.all(), plurals = t.plurals()))
    }
}

// ---- library: layout ----------------------------------------------------------------------

private fun layout(landscape: Boolean, p: AppPrefs): LayoutDto {
    // narrow is always true here. The library route calls this twice, with landscape true and
    // false, so the page receives both layouts and can switch between them without a new request.
    val lay = LibraryLayout.resolve(
        narrow = true, landscape = landscape,
        portrait = PortraitLayout.parse(p.narrowLayout),
        landscapeOpt = LandscapeLayout.parse(p.wideLayout),
        columns = p.cardColumns,
    )
    return LayoutDto(
        style = lay.style.name,
        columns = lay.columns,
        pane = lay.pane == Pane.BOOK,
        listPercent = Math.round(lay.listFraction * 100),
        twoColumnBook = lay.twoColumnBook,
        noteBesideList = NotePane.place(lay, NoteHost.BESIDE_LIST).name,
        noteOnBookPage = NotePane.place(lay, NoteHost.BOOK_PAGE).name,
    )
}

// ---- library: rows ----------------------------------------------------------------------

private fun row(r: LibraryRow, t: Texts, library: LibraryId, editing: Boolean): RowDto {
    val b = r.book
    // The caller passes whether the library can be edited: only then do rows carry a badge, so a
    // shared library's rows have a null badge and a null label.
    val badge = if (editing) RowBadge.of(b) else null
    return RowDto(
        key = b.bookKey,
        title = b.title,
        author = RowText.author(b, t),
        meta = RowText.meta(r, t),
        fraction = r.fraction,
        badge = badge?.name,
        badgeText = when (badge) {
            // The when is used as a value, so it must cover null and every RowBadge value; a new
            // badge needs its text here.
            null -> null
            RowBadge.UNIDENTIFIED -> t["library_badge_unidentified"]
            RowBadge.UNCERTAIN -> t["library_badge_uncertain"]
        },
        read = r.read,
        description = b.description,
        cover = coverUrl(b, library),
        hasNotes = r.hasNotes,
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
    // A book without a cover URI gets no URL at all, so no cover request is ever made for it.
    coverUri ?: return null
    // For the local library without named, the prefix is empty. Any other library adds its id
    // URL-encoded in UTF-8, for example an id of "a b" gives "lib=a+b&".
    val lib = if (library.isLocal && !named) ""
        else "lib=" + URLEncoder.encode(library.value, Charsets.UTF_8) + "&"
    // The v value is the cover URI's hashCode in hex. A changed URI usually gives a different v
    // and therefore a different URL, which makes cached copies of the old cover stale.
    return "/api/books/$key/cover?$lib" + "v=" + Integer.toHexString(coverUri.hashCode())
}

// ---- shared library -------------------------------------------------------------------------------

// Text key for why a shared library can't be reached.
fun awayKey(away: Away): String = when (away) {
    // The when must cover every Away value. A new reason needs its own text key here.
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
    // A single playback settings snapshot feeds the stop delay and all four fold limits.
    val prefs = app.settings.playback.value
    return BookDto(
        key = book.bookKey,
        title = book.title,
        author = RowText.author(book, t),
        meta = listOf(
            formatDurationShort(book.durationSec),
            t["book_chapters_count", rawChapters.size],
        ).joinToString(" \u00b7 "),
        description = book.description?.takeIf { it.isNotBlank() },
        descriptionSource = null,
        playLabel = BookText.playLabel(progress, t),
        read = r.read,
        cover = coverUrl(book, library),
        chapters = rawChapters.map {
            // Chapters are shaped exactly as on the editable page, so the player reads them the
            // same way.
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
        badge = null,
        candidates = 0,
        sourceFolder = "",
        files = emptyList(),
        chaptersLimit = RowFold.clamp(prefs.chaptersShown),
        bookmarksLimit = RowFold.clamp(prefs.bookmarksShown),
        stopsLimit = RowFold.clamp(prefs.stopsShown),
        notesLimit = RowFold.clamp(prefs.notesShown),
        showAllStops = t["book_show_all", stops.size],
        showAllChapters = t["book_show_all", rawChapters.size],
        showAllBookmarks = t["book_show_all", bookmarks.size],
        // Location and file rows are left out of the details.
        details = BookDetails.rows(book, b.files, null, rawChapters.size, null)
            .filter { it.key != "location" && it.key != "files" }
            .map { DetailDto(t[it.label], it.value) },
        edit = EditDto(stars = own ?: 0),
        rating = RatingText.line(book, stars, t),
        ratingUrl = RatingText.url(book, stars),
        ownStars = own ?: 0,
        ownRating = RatingText.ownLine(own, t),
        ratingAsk = RatingAskDto(
            label = t["book_rating_action"],
            state = RatingText.state(book, stars, t),
        ),
        editable = false,
        myNotes = myNotes,
    )
}

/** The wording a search came back with; null when it found one. */
private fun ratingMessage(outcome: RatingSearch.Outcome, t: Texts, text: String?) = when (outcome) {
    // NONE returns the wording passed in by the caller, which lets the lookup route and the
    // translate route each supply their own empty text. FOUND gives null, meaning no message.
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
    // COVERS maps to the cover choices, and every other kind maps to the description choices.
    val which = if (kind == DownloadQuestion.Kind.COVERS) "coverDownload" else "descriptionDownload"
    // getValue throws if the choices map lacks the key, so both keys must exist in what choices
    // returns.
    return choices(app.texts(), app.settings.playback.value).getValue(which)
}

/**
 * Builds the new-library state for the page. The question part is left out when nothing is
 * pending.
 */
private suspend fun newLibraryDto(app: DesktopApp): NewLibraryDto {
    // With no question pending, the page gets only the state.
    val q = app.newLibrary.question()
        ?: return NewLibraryDto(
            state = app.settings.newLibrary.value.name,
        )
    val t = app.texts()
    // The stored preferences supply the currently selected value for the question's kind.
    val p = app.settings.app.value
    return NewLibraryDto(
        state = app.settings.newLibrary.value.name,
        question = NewLibraryQuestionDto(
            kind = q.kind.name,
            title = NewLibraryQuestions.title(q, t),
            body = NewLibraryQuestions.body(q, t),
            fromNowOn = t["new_library_from_now_on"],
            choices = downloadChoices(app, q.kind),
            value = if (q.kind == DownloadQuestion.Kind.COVERS) p.coverDownload else p.descriptionDownload,
            notNow = t["new_library_not_now"],
            download = t["new_library_download"],
        ),
    )
}
