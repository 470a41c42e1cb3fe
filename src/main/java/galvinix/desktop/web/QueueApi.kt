/*
 * Serves the reading queue over HTTP and builds the data the queue view and a book's queue prompt
 * show. queueDto takes snapshots of the active library's books, read marks, progress and the
 * playback state, and passes them with the playback settings to BookQueue.view. QueueText then
 * formats the result as rows, a follow-on series line and a summary. The routes change only the
 * bookQueue setting, and the get and put routes reply with a fresh queueDto.
 */
package galvinix.desktop.web

import galvinix.app.library.LibraryId
import galvinix.app.playback.BookQueue
import galvinix.app.ui.QueueText
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts

import kotlinx.coroutines.flow.first

internal suspend fun queueDto(app: DesktopApp, t: Texts = app.texts()): QueueDto {
    val library = app.active()
    // Each first() reads the flow's current value once, so the returned DTO is a snapshot and does
    // not follow later changes.
    val books = library.books.books().first()
    val read = library.marks.readMarks().first().map { it.bookKey }.toSet()
    val s = app.playback.controller.state.value
    // The loaded book only counts when it belongs to the active library.
    val current = s.bookKey?.takeIf { s.library == library.id }?.let { k -> books.firstOrNull { it.bookKey == k } }
    val view = BookQueue.view(app.settings.playback.value, books, library.marks.allProgress().first(), read, current)
    return QueueDto(
        seriesOn = view.seriesOn,
        rows = view.rows.map {
            QueueRowDto(it.key, it.title, QueueText.line(it, t), coverUrl(it.key, it.coverUri, library.id))
        },
        thenSeries = view.thenSeries?.let(QueueText::then),
        summary = QueueText.summary(view, t),
    )
}

internal fun bookQueueDto(
    app: DesktopApp,
    t: Texts,
    library: LibraryId,
    inLibrary: Set<String>,
    key: String,
    title: String,
): BookQueueDto {
    val queue = app.settings.playback.value.bookQueue
    val place = BookQueue.place(queue, key, inLibrary)
    val s = app.playback.controller.state.value
    // A book counts as loaded only when both the key and the library match, because the same key
    // may exist in another library.
    val nowThere = s.bookKey == key && s.library == library
    val ask = QueueText.ask(title, place, BookQueue.waiting(queue, inLibrary), s.bookKey != null, t)
    // The prompt is shown when the book is queued or is not the loaded one, so a loaded book with
    // no queue place gets no prompt.
    return BookQueueDto(
        place = place,
        shown = place != null || !nowThere,
        label = ask.label,
        line = place?.let { QueueText.place(it, t) },
        title = ask.title,
        text = ask.text,
        ok = ask.ok,
    )
}

internal fun WebServer.queueApi(app: DesktopApp) {
    get("/api/queue") {
        Reply.json(queueDto(app))
    }
    put("/api/queue") { call ->
        val edit = call.json<QueueEdit>()
        val library = app.active()
        val books = library.books.books().first()
        // The set of keys in the library limits which of the client's keys arrange can keep.
        val inLibrary = books.map { it.bookKey }.toSet()
        // A book to put back is only accepted if it is still in the library.
        val putBack = edit.putBack?.takeIf { it in inLibrary }
        app.settings.update {
            it.copy(bookQueue = BookQueue.arrange(it.bookQueue, edit.keys, inLibrary, putBack))
        }
        Reply.json(queueDto(app))
    }
    post("/api/queue/{key}") { call ->
        val key = call.params.getValue("key")
        // If bookOnce finds no book, the route stops with 404 before the settings change.
        app.active().books.bookOnce(key) ?: throw ApiError(404, "book_gone")
        app.settings.update { it.copy(bookQueue = BookQueue.add(it.bookQueue, key)) }
        Reply.Empty()
    }
    delete("/api/queue/{key}") { call ->
        val key = call.params.getValue("key")
        // Removal does not look up the library, so a key that is no longer in it can still be
        // dropped.
        app.settings.update { it.copy(bookQueue = it.bookQueue - key) }
        Reply.Empty()
    }
}
