/*
 * Turns a book's identification state and edit details into data objects for the web pages, and
 * registers HTTP routes on WebServer that list candidates, start an online identify run, confirm,
 * accept, forget or edit a book's identification, and serve candidate covers. Each book route
 * loads the book by the path key through Call.book, which answers 404 when the book no longer
 * exists. Writes go through app.repo and are then reported to app.online with answered. All of
 * them except forgetting a confirmation also call afterScan for that book. candidateId links the
 * candidate list sent to the client with the confirm request that comes back.
 */
package galvinix.desktop.web

import galvinix.app.covers.CoverUrl
import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.Identification
import galvinix.app.ui.book.BookSource
import galvinix.app.ui.book.CandidateText
import galvinix.app.ui.book.EditDetails
import galvinix.app.ui.book.IdentifyState
import galvinix.app.ui.book.IdentifyView
import galvinix.core.model.Candidate
import galvinix.desktop.DesktopApp
import galvinix.desktop.OnlineJobs
import galvinix.desktop.Texts
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** The identification state of a book for the web pages: the state comes from `IdentifyView`, the wording from `Texts`. */
fun identifyDto(app: DesktopApp, t: Texts, book: BookEntity, confirmation: ConfirmationEntity?, run: String?): IdentifyDto {
    val view = IdentifyView.of(book, confirmation)
    // The optional run parameter is combined with the book's current online runs to get error,
    // outcome and whether an identify run is still going.
    val state = IdentifyState.of(app.online.runs(book.bookKey), run)
    // The status line follows a fixed order: an offline error first, then any other error, then an
    // outcome shown only once identifying has stopped. Otherwise it is null and no line is shown.
    val status = when {
        state.error == OnlineJobs.IDENTIFY_OFFLINE -> t.get("book_identify_offline")
        state.error != null -> t.get("book_identify_failed", state.error)
        state.outcome != null && !state.identifying -> {
            val (kind, count) = state.outcome
            when (IdentifyState.outcomeKind(kind, count)) {
                // Blank parts are dropped before joining, so a title "X" with no authors gives
                // just "X", with no stray separator.
                IdentifyState.Outcome.AGREED -> t.get("book_identify_agreed", listOf(book.title, book.authorList.joinToString(", ")).filter(String::isNotBlank).joinToString(" · "))
                // count is passed twice, once to pick the plural form and once as the value in the
                // text.
                IdentifyState.Outcome.FOUND -> t.plural("book_identify_found", count, count)
                IdentifyState.Outcome.NONE -> t.get("book_identify_none")
            }
        }
        else -> null
    }
    // confirmedAt is formatted as a short date in the locale of t.lang. The candidate count is
    // only sent when it is above zero.
    return IdentifyDto(
        open = view.open,
        hint = if (view.hint) t.get("book_uncertain_hint") else null,
        confirmed = view.confirmedAt?.let { "${t.get("book_confirmed_by_user")} · ${DateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag(t.lang)).format(Date(it))}" },
        candidates = view.candidates.takeIf { it > 0 }?.let { t.plural("library_candidates", it, it) },
        actions = view.actions.map { a ->
            ActionDto(
                id = a.name.lowercase(),
                label = when (a) {
                    IdentifyView.Action.CHOOSE -> t.get("book_choose")
                    IdentifyView.Action.CHANGE -> t.get("book_change")
                    IdentifyView.Action.ACCEPT -> t.get("book_accept")
                    // The same action gets a different label while a run is in progress.
                    IdentifyView.Action.IDENTIFY -> t.get(if (state.identifying) "book_identifying" else "book_identify_online")
                    IdentifyView.Action.EDIT -> t.get("book_edit")
                    IdentifyView.Action.FORGET -> t.get("book_forget_choice")
                },
            )
        },
        running = state.identifying,
        line = status,
        lineError = state.error != null,
        choose = state.offersChoice && IdentifyView.Action.CHOOSE in view.actions,
    )
}

/**
 * stars defaults to 0 when the caller has no rating to show.
 */
fun editDto(book: BookEntity, source: BookSource, t: Texts, stars: Int = 0): EditDto {
    val d = EditDetails.of(book)
    // Header line: where the book comes from — a folder or a single file.
    val head = t.get(if (source.singleFile) "book_source_file" else "book_source_folder", source.location)
    // The header is the first element of the file list, so the source files start at index 1.
    return EditDto(d.title, d.authors, d.narrators, d.series, d.sequence, d.year, listOf(head) + source.files, stars)
}

/**
 * A stable id for one candidate, so a client can say which result it means: the first 16 hex chars of a SHA-1
 * over its identifying fields, joined by NUL characters.
 */
fun candidateId(c: Candidate): String =
    MessageDigest.getInstance("SHA-1")
        .digest(listOf(c.title, c.authors.joinToString("\u0001"), c.source, c.url ?: "", c.sourceId ?: "", c.year ?: "", c.language ?: "").joinToString("\u0000").toByteArray())
        .take(8)
        .joinToString("") { "%02x".format(it) }

fun WebServer.identifyApi(app: DesktopApp, thumbs: Thumbs) {
    val repo = app.repo

    /** The book named by the path's key, or 404 when it is gone. */
    suspend fun Call.book(): BookEntity =
        app.editor().bookOnce(params.getValue("key"))?.book ?: throw ApiError(404, "book_gone")

    get("/api/books/{key}/candidates") {
        val t = app.texts()
        val b = it.book()
        // Each index is the position in b.candidates, which the confirm route later uses to find
        // the candidate. Each id is candidateId, so the client can send both back.
        val list = b.candidates.mapIndexed { index, c -> CandidateDto(index, c.title, c.authors.joinToString(", "), CandidateText.meta(c, t), c.reason, c.url?.let(CoverUrl::normalize), thumbs.offer(c.imageUrl), candidateId(c)) }
        Reply.json(list)
    }
    post("/api/books/{key}/identify") {
        val b = it.book()
        Reply.json(RunDto(app.online.identify(b.bookKey)))
    }
    // Adopts one of the candidates already stored on the book.
    post("/api/books/{key}/confirm") {
        val b = it.book()
        // A body that cannot be decoded into ConfirmDto becomes a 400, not a server error.
        val body = try {
            Web.json.decodeFromString<ConfirmDto>(it.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // A client may only confirm the result it saw: same index, title and id, or the list has moved.
        val picked = b.candidates.getOrNull(body.index)
        // For example, if the client sends index 2 but the stored list was replaced and entry 2
        // now has another title or id, the request gets a 409 and nothing is saved.
        if (picked == null || picked.title != body.title || candidateId(picked) != body.id) throw ApiError(409, "desktop_candidates_changed")
        // The picked candidate is enriched using the whole stored list before it is saved as the
        // confirmation.
        repo.confirm(b, Identification.enrich(picked, b.candidates), app.settings.deviceId)
        app.online.answered(b.bookKey)
        app.online.afterScan(listOf(b.bookKey))
        Reply.Empty()
    }
    post("/api/books/{key}/accept") {
        val b = it.book()
        // A book that IdentifyView does not consider acceptable is refused with a 400 before
        // anything is written.
        if (!IdentifyView.acceptable(b)) throw ApiError(400, "desktop_failed")
        repo.confirm(b, Identification.accepted(b), app.settings.deviceId)
        app.online.answered(b.bookKey)
        app.online.afterScan(listOf(b.bookKey))
        Reply.Empty()
    }
    delete("/api/books/{key}/confirmation") {
        val b = it.book()
        // Unlike the other writes, forgetting does not call afterScan.
        repo.forgetConfirmation(b)
        app.online.answered(b.bookKey)
        Reply.Empty()
    }
    put("/api/books/{key}/details") {
        val b = it.book()
        val sent = try {
            Web.json.decodeFromString<DetailsChange>(it.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        val form = EditDetails.Form(sent.title, sent.authors, sent.narrators, sent.series, sent.sequence, sent.year)
        // If no candidate can be built from the form, the request fails here, before the rating or
        // any details are saved.
        val candidate = EditDetails.candidate(b, form) ?: throw ApiError(400, "desktop_failed")
        sent.stars?.let { repo.setOwnRating(b.bookKey, it) }
        // ^^ The rating is saved even when the details did not change.
        if (!EditDetails.changed(b, form)) return@put Reply.Empty()
        repo.confirm(b, candidate, app.settings.deviceId)
        app.online.answered(b.bookKey)
        app.online.afterScan(listOf(b.bookKey))
        Reply.Empty()
    }
    // The cover of one candidate from the identify dialog.
    get("/api/thumb") {
        // Only a 16-char lowercase hex token reaches Thumbs.get.
        val id = it.query["id"]?.takeIf { token -> token.length == 16 && token.all { ch -> ch in '0'..'9' || ch in 'a'..'f' } }
        // A missing, malformed or unknown token all give the same 404.
        val picture = id?.let { token -> thumbs.get(token) } ?: throw ApiError(404, "desktop_failed")
        Reply.Bytes(picture.bytes, picture.contentType)
    }
}
