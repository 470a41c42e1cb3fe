package galvinix.desktop.web

import galvinix.app.covers.CoverBackfill
import galvinix.app.covers.CoverDownload
import galvinix.app.covers.ImageSniff
import galvinix.app.data.ChapterList
import galvinix.app.data.DescriptionResolver
import galvinix.app.descriptions.DescriptionPolicy
import galvinix.app.library.DownloadQuestion
import galvinix.app.library.LibraryId
import galvinix.app.ratings.RatingPolicy
import galvinix.app.ratings.RatingSearch
import galvinix.app.share.LibraryReach
import galvinix.app.share.reachNow
import galvinix.app.ui.formatDurationShort
import galvinix.app.ui.formatTime
import galvinix.app.ui.book.BookDetails
import galvinix.app.ui.book.BookSource
import galvinix.app.ui.book.BookText
import galvinix.app.ui.book.RatingText
import galvinix.app.ui.book.RowFold
import galvinix.app.ui.bookmarks.BookmarkView
import galvinix.app.ui.library.LibraryOrder
import galvinix.app.ui.library.LibraryRow
import galvinix.app.ui.library.LibraryRows
import galvinix.app.ui.library.LibraryView
import galvinix.app.ui.library.PaneBook
import galvinix.app.ui.library.RowBadge
import galvinix.app.ui.library.RowText
import galvinix.app.ui.library.SectionKind
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Routes of the library page: the list, a book's details, ratings, read
 * marks, stops, bookmarks, covers and the page's texts.
 */
fun WebServer.libraryApi(app: DesktopApp) {
    get("/api/library") { call ->
        val t = app.texts()
        val prefs = app.settings.app.value

        // The sections and the count line are built from the same rows, so
        // they cannot disagree.
        val query = call.query["q"].orEmpty()
        // The active library is read once, so every list in this reply comes from the same
        // library.
        val active = app.active()
        val books = active.books
        val marks = active.marks
        val editing = active.editor != null
        // Notes are grouped once and shared by the rows and the sections, so both see the same
        // notes.
        val notesByKey = app.repo.allBookNotes().first().groupBy { it.bookKey }
        val all = LibraryRows.of(
            books.books().first(),
            marks.allProgress().first(),
            marks.readMarks().first(),
            books.ratings().first(),
            marks.ownRatings().first(),
            notesByKey,
        )
        // Null when the library is reachable, and then both the away name and its text are sent as
        // null.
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
        val summary = if (query.isBlank()) {
            // With no query, the total both picks the plural form and fills the text.
            t.plural("library_count", all.size, all.size)
        } else {
            // The total picks the plural form. It is followed by the number of distinct matching
            // books and the total.
            t.plural("library_count_matches", all.size, distinct, all.size)
        }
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
                        SectionKind.ALL -> t.get("library_section_all")
                        SectionKind.AUTHOR -> section.label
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
        Reply.json(body)
    }

    // The download questions asked for a new library.
    get("/api/newlibrary") {
        Reply.json(newLibraryDto(app))
    }
    post("/api/newlibrary/answer") { call ->
        val answer = call.json<NewLibraryAnswer>()
        // The kind must match an enum name exactly, case included. Any other value is a 400.
        val kind = DownloadQuestion.Kind.entries.firstOrNull { it.name == answer.kind }
            ?: throw ApiError(400, "desktop_failed")
        // Only a value among the offered choices is accepted.
        if (downloadChoices(app, kind).none { it.value == answer.setting }) {
            throw ApiError(400, "desktop_failed")
        }
        val done = app.newLibrary.answer(
            kind,
            answer.download,
            CoverDownload.fromName(answer.setting),
        )
        // A false answer from the new-library flow is reported as a conflict, not as bad input.
        if (!done) {
            throw ApiError(409, "desktop_failed")
        }
        Reply.json(newLibraryDto(app))
    }

    // The tapped view and the current order decide the stored view and
    // direction.
    post("/api/library/view") { call ->
        val option = LibraryView.entries.firstOrNull { it.name == call.json<ViewChange>().view }
            ?: throw ApiError(400, "desktop_failed")
        app.settings.updateApp { prefs ->
            val next = LibraryOrder.tap(LibraryView.parse(prefs.view), prefs.descending, option)
            prefs.copy(view = next.first.name, descending = next.second)
        }
        Reply.Empty()
    }

    // The toggle is stored in the preferences.
    post("/api/library/recent") { call ->
        val collapsed = call.json<RecentChange>().collapsed
        app.settings.updateApp { it.copy(recentCollapsed = collapsed) }
        Reply.Empty()
    }

    get("/api/books/{key}") { call ->
        val t = app.texts()
        val key = call.params.getValue("key")
        val active = app.active()
        val marks = active.marks
        val editor = active.editor
        val withFiles = active.books.bookOnce(key) ?: throw ApiError(404, "book_gone")
        val book = withFiles.book
        val progress = marks.progressOnce(key)
        val chapters = ChapterList.of(withFiles)
        // Devices with a blank name are left out. Without an editor the map is empty, and stop
        // details get no device names.
        val names = editor?.syncDevices()?.first()
            ?.filter { it.name.isNotBlank() }
            ?.associate { it.deviceId to it.name }
            .orEmpty()
        // Dates follow the page's language, not the system locale.
        val df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT,
            Locale.forLanguageTag(t.lang),
        )
        // Without an editor only the book's own description can be shown.
        val shown = if (editor == null) {
            book.description?.takeIf { it.isNotBlank() }?.let {
                // A description shown without an editor has an empty source and no kind or
                // language.
                DescriptionResolver.Shown(it, "", null, null, null)
            }
        } else {
            DescriptionResolver.resolve(
                book.fileDescription,
                book.language,
                editor.descriptionsOnce(key),
                editor.descriptionChoiceOnce(key),
            )
        }
        val root = editor?.root(book.rootId)
        val source = BookSource.of(book, withFiles.files, root?.displayName)
        // The book counts as read when any read mark exists for it.
        val row = LibraryRow(book, progress, marks.readMark(key).first() != null)
        val confirmation = editor?.confirmation(key)?.first()
        val stars = active.books.rating(key).first()
        val own = marks.ownRatingOnce(key)?.stars
        val stops = marks.stops(key).first()
        val bookmarks = marks.bookmarksOnce(key)
        // The queue is given the keys of every book in the active library.
        val queue = bookQueueDto(
            app,
            t,
            active.id,
            active.books.books().first().map { it.bookKey }.toSet(),
            key,
            book.title,
        )
        val myNotes = noteCards(app, key, t)

        // Without an editor the shared-library shape is sent, and the queue is added to it
        // afterwards.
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
                    sourceCaption = shown?.let {
                        // Only the kinds "files" and "custom" have fixed captions. Every other
                        // kind names its source and language.
                        when (it.kind) {
                            "files" -> t.get("book_description_from_files")
                            "custom" -> t.get("book_description_custom")
                            else -> sourceLine(it.source, it.language)
                        }
                    },
                    playLabel = BookText.playLabel(progress, t),
                    read = row.read,
                    coverUrl = coverUrl(book, active.id),
                    chapters = chapters.map {
                        ChapterDto(it.index, it.title, it.startMs, formatTime(it.startMs), formatTime(it.durationMs))
                    },
                    stops = stops.map { stop ->
                        val chapter = chapters.getOrNull(stop.chapterIndex)
                        StopDto(
                            id = stop.id,
                            certainty = BookText.stopTitle(stop, chapter?.title),
                            detail = BookText.stopDetail(stop, df.format(Date(stop.at)), names, t),
                            positionMs = stop.positionMs,
                        )
                    },
                    emptyStop = t.get("book_stops_empty", app.settings.playback.value.stopDelaySec),
                    bookmarks = BookmarkView.rowsOf(
                        withFiles,
                        bookmarks,
                        deviceNames(app),
                        t,
                        Locale.forLanguageTag(t.lang),
                    ),
                    badge = RowBadge.of(book)?.name,
                    candidates = book.candidates.size,
                    sourceLocation = source.location,
                    sourceFiles = source.files,
                    chaptersShown = RowFold.clamp(app.settings.playback.value.chaptersShown),
                    bookmarksShown = RowFold.clamp(app.settings.playback.value.bookmarksShown),
                    stopsShown = RowFold.clamp(app.settings.playback.value.stopsShown),
                    notesShown = RowFold.clamp(app.settings.playback.value.notesShown),
                    stopsAllLabel = t.get("book_show_all", stops.size),
                    chaptersAllLabel = t.get("book_show_all", chapters.size),
                    bookmarksAllLabel = t.get("book_show_all", bookmarks.size),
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
                    fetchCovers = CoverBackfill.query(book),
                    descriptions = descriptionOptions(t, book, editor.descriptionsOnce(key), shown),
                    fetchDescriptions = DescriptionPolicy.query(book),
                    emptyDescription = if (shown != null) null else t.get(
                        if (!book.identified) "book_description_empty_unidentified"
                        else "book_description_empty",
                    ),
                    ratingLocation = RatingText.line(book, stars, t),
                    ratingUrl = RatingText.url(book, stars),
                    ownStars = own ?: 0,
                    ownRating = RatingText.ownLine(own, t),
                    rating = RatingText.ask(book, stars).let { ask ->
                        RatingAskDto(
                            ask = t.get("book_rating_action"),
                            write = RatingText.state(book, stars, t),
                            action = ask.ok?.let { t.get(it) },
                            undo = ask.remove?.let { t.get(it) },
                        )
                    },
                    queue = queue,
                    notes2 = myNotes,
                ),
            )
        }
    }

    // Looks the rating up online; when nothing is found and a translation is
    // possible, the answer offers to search with a translated title instead.
    post("/api/books/{key}/rating") { call ->
        val t = app.texts()
        val key = call.params.getValue("key")
        app.editor().bookOnce(key) ?: throw ApiError(404, "book_gone")
        val outcome = app.online.rateNow(key)
        // Only a search that found nothing, not one that failed, leads to the translation offer.
        // In that case no message is sent, only the offer.
        if (outcome == RatingSearch.Outcome.NONE && app.online.canTranslate()) {
            return@post Reply.json(
                RatingAnswerDto(
                    null,
                    RatingAskDto(
                        ask = t.get("book_rating_action"),
                        offer = t.get("book_rating_translate_offer"),
                        action = t.get("book_rating_translate"),
                    ),
                ),
            )
        }
        Reply.json(RatingAnswerDto(ratingMessage(outcome, t, t.get("book_rating_none"))))
    }

    // The reader's own stars, kept apart from the looked-up rating.
    put("/api/books/{key}/rating/own") { call ->
        val key = call.params.getValue("key")
        val active = app.active()
        active.books.bookOnce(key) ?: throw ApiError(404, "book_gone")
        val body = call.json<OwnRatingChange>()
        // The stars are passed on as sent, with the current time.
        active.marks.setOwnRating(key, body.stars, System.currentTimeMillis())
        Reply.Empty()
    }

    // Saves the rating in its removed state.
    delete("/api/books/{key}/rating") { call ->
        val editor = app.editor()
        val book = editor.bookOnce(call.params.getValue("key"))?.book ?: throw ApiError(404, "book_gone")
        editor.saveRating(RatingPolicy.removed(book, System.currentTimeMillis()))
        Reply.Empty()
    }

    post("/api/books/{key}/rating/translate") { call ->
        val t = app.texts()
        val key = call.params.getValue("key")
        app.editor().bookOnce(key) ?: throw ApiError(404, "book_gone")
        // A null result means no translated search was made, and is reported as a conflict.
        val outcome = app.online.translateRating(key)
            ?: throw ApiError(409, "desktop_failed")
        val message = when {
            // Only a find names the translated title. A missing title is shown as empty text.
            outcome.outcome == RatingSearch.Outcome.FOUND ->
                t.get("book_rating_found_as", outcome.title.orEmpty())
            else -> ratingMessage(outcome.outcome, t, t.get("book_rating_translate_none"))
        }
        Reply.json(RatingAnswerDto(message))
    }

    get("/api/books/{key}/cover") { call ->
        val libId = call.query["lib"]
        // The lib parameter lets a cover of a library other than the active one be fetched. An
        // unknown id is a 404, not a fallback to the active library.
        val active = if (libId != null) {
            app.libraries.byId(LibraryId(libId))
                ?: throw ApiError(404, "desktop_failed")
        } else {
            app.active()
        }
        val book = active.books.bookOnce(call.params.getValue("key"))?.book
            ?: throw ApiError(404, "book_gone")
        val editor = active.editor
        // Folders that fail to resolve are dropped. If none resolve, the list is empty and every
        // cover of that library is refused.
        val allowedDirs = if (editor == null) {
            // Without an editor covers come only from the remote-cover cache.
            listOfNotNull(
                runCatching { app.dirs.remoteCovers.toRealPath() }.getOrNull(),
            )
        } else {
            // The library's roots are given as URIs and are turned into real paths the same way as
            // the cover itself.
            editor.roots().first().mapNotNull { root ->
                runCatching { Path.of(URI(root.treeUri)).toRealPath() }.getOrNull()
            } + listOfNotNull(runCatching { app.dirs.covers.toRealPath() }.getOrNull())
        }
        // Only a regular file inside one of the allowed folders, and only
        // bytes recognised as an image, are served; anything else is a 404.
        val path = runCatching {
            // A null coverUri throws inside runCatching, so a book without a cover ends in the
            // same 404 as a missing file. Both this path and the allowed folders are resolved with
            // toRealPath, so the prefix test compares resolved locations rather than the stored
            // text.
            Path.of(URI(book.coverUri!!)).toRealPath()
        }.getOrNull()?.takeIf { file ->
            Files.isRegularFile(file) && allowedDirs.any { file.startsWith(it) }
        } ?: throw ApiError(404, "desktop_failed")
        val bytes = runCatching { Files.readAllBytes(path) }.getOrNull()
            ?: throw ApiError(404, "desktop_failed")
        // The content type comes from the bytes, not from the file name. Bytes that are not
        // recognised as an image give a 404 even when the file is inside an allowed folder.
        val type = ImageSniff.type(bytes)
            ?: throw ApiError(404, "desktop_failed")
        Reply.Bytes(bytes, type)
    }

    post("/api/books/{key}/read") { call ->
        val key = call.params.getValue("key")
        val active = app.active()
        active.books.bookOnce(key) ?: throw ApiError(404, "book_gone")
        // One timestamp serves both marking and unmarking.
        val now = System.currentTimeMillis()
        val body = call.json<ReadChange>()
        // Marking read records this device; unmarking only needs the time.
        if (body.read) active.marks.markRead(key, app.settings.deviceId, now)
        else active.marks.unmarkRead(key, now)
        Reply.Empty()
    }

    delete("/api/stops/{id}") { call ->
        val marks = app.active().marks
        // An id that is not a whole number is a 400 before anything is deleted.
        val stopId = call.params.getValue("id").toLongOrNull()
            ?: throw ApiError(400, "desktop_failed")
        marks.deleteStop(stopId, System.currentTimeMillis())
        Reply.Empty()
    }

    delete("/api/bookmarks/{id}") { call ->
        val marks = app.active().marks
        // An id that is not a whole number is a 400 before anything is deleted.
        val id = call.params.getValue("id").toLongOrNull()
            ?: throw ApiError(400, "desktop_failed")
        marks.deleteBookmark(id, System.currentTimeMillis())
        Reply.Empty()
    }

    // The page's texts, in the requested language when it is a known one,
    // otherwise in the app's language.
    get("/api/texts") { call ->
        val lang = call.query["lang"]?.takeIf { it in Texts.LANGS }
        // An unknown or missing language falls back to the app's texts, and the reply names the
        // language actually used.
        val t = lang?.let { Texts(it) } ?: app.texts()
        Reply.json(TextsDto(lang = t.lang, texts = t.all(), plurals = t.plurals()))
    }
}
