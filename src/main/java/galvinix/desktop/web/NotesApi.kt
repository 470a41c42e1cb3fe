/*
 * Serves the "My notes" screen over HTTP. Each route reads or writes notes through app.repo, maps
 * the domain NoteCard and BookNote objects to DTOs, encodes them with Web.json and answers with a
 * Reply.Text. A book's title and authors come from the live book found in the libraries and fall
 * back to the copy stored on a note; if neither exists, the request fails with 404 "book_gone".
 * The save and restore routes answer with what the repository returns, and attachment builds the
 * download header for the text export.
 */
package galvinix.desktop.web

import galvinix.app.data.BookEntity
import galvinix.app.notes.AllNotes
import galvinix.app.notes.BookNote
import galvinix.app.notes.BookNotes
import galvinix.app.notes.NoteBook
import galvinix.app.notes.NoteCard
import galvinix.app.notes.NoteSave
import galvinix.app.notes.NotesFile
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.flow.first

// --- «Мои заметки» через web ----

/** Карточка экрана, DTO. NoteCard и есть готовая модель: заголовок, дата, превью. */
private fun NoteCard.dto() = NoteCardDto(uid, title, untitled, date, preview)

/**
 * This mapping and note() below copy the same nine fields in the same order, so a note returned by
 * GET or DELETE can be posted back to restore unchanged.
 */
private fun BookNote.dto() = NoteDto(uid, bookKey, bookTitle, bookAuthors, title, text, createdAt, changedAt, deviceId)

private fun NoteDto.note() = BookNote(uid, bookKey, bookTitle, bookAuthors, title, text, createdAt, changedAt, deviceId)

/** Заметки книги, готовыми карточками. */
suspend fun noteCards(app: DesktopApp, key: String, t: Texts = app.texts()): List<NoteCardDto> =
    BookNotes.cards(app.repo.bookNotes(key).first(), t, Locale.forLanguageTag(t.lang)).map { it.dto() }

/** Книга по ключу: сначала в активной библиотеке, потом во всех известных.
 *  Библиотека, которая не ответила, пропускается; книги нет нигде — null. */
private suspend fun findBook(app: DesktopApp, key: String): BookEntity? =
    (listOf(app.active()) + app.libraries.known.value).firstNotNullOfOrNull {
        // Any exception from a library's lookup becomes null, so firstNotNullOfOrNull goes on to
        // the next library instead of failing the request.
        runCatching { it.books.bookOnce(key)?.book }.getOrNull()
    }

/** Маршруты «Моих заметок». */
fun WebServer.notesApi(app: DesktopApp) {
    // Все заметки всех книг, с поиском по q; названия книг собираются со всех известных библиотек.
    get("/api/book-notes/all") { c ->
        app.session.awaitStart()
        val t = app.texts()
        // A library whose books() throws contributes an empty map, so one broken library does not
        // hide the titles from the others.
        val known = AllNotes.titles(
            app.libraries.known.value.map { library ->
                runCatching { library.books.books().first() }.getOrDefault(emptyList())
                    .associate { it.bookKey to it.title }
            }
        )
        val notes = app.repo.allBookNotes().first()
        // A missing q parameter is treated as an empty search string.
        val rows = AllNotes.rows(notes, c.query["q"] ?: "", known, t, Locale.forLanguageTag(t.lang))
        val payload = AllNotesDto(
            rows.map { AllNotesRowDto(it.card.dto(), it.bookKey, it.book, !it.inLibrary, it.bookTitle) }
        )
        Reply.Text(Web.json.encodeToString(AllNotesDto.serializer(), payload), "application/json; charset=utf-8", 200)
    }

    // Заметки книги текстовым файлом-вложением.
    get("/api/book-notes/file") { c ->
        val t = app.texts()
        // A missing or blank book parameter is rejected with 400 before any repository access.
        val key = c.query["book"]?.takeIf { it.isNotBlank() }
            ?: throw ApiError(400, "desktop_failed")
        val notes = app.repo.bookNotes(key).first()
        val book = findBook(app, key)
        val named = BookNotes.ordered(notes).firstOrNull()
        // Past this check, a null book means named is non-null. For example, if the book was
        // removed from every library but two notes remain, the title and authors come from the
        // first note in BookNotes.ordered.
        if (book == null && named == null) throw ApiError(404, "book_gone")
        val title = book?.title ?: named!!.bookTitle
        val authors = book?.authorList?.joinToString(", ") ?: named!!.bookAuthors
        // The file name combines the title with a localized word from the texts.
        val name = NotesFile.name(title, t.get("my_notes_file_word"))
        Reply.Text(
            NotesFile.text(title, authors, notes, Locale.forLanguageTag(t.lang)),
            "text/plain; charset=utf-8",
            headers = mapOf("Content-Disposition" to attachment(name)),
        )
    }

    // Экран «Мои заметки» единым запросом: книга, её заметки и шапка в одном ответе.
    get("/api/book-notes") { c ->
        val t = app.texts()
        val key = c.query["book"]?.takeIf { it.isNotBlank() }
            ?: throw ApiError(400, "desktop_failed")
        val notes = app.repo.bookNotes(key).first()
        val cards = BookNotes.cards(notes, t, Locale.forLanguageTag(t.lang)).map { it.dto() }
        // Название книги берём у выбранной заметки, иначе у первой по порядку.
        val named = notes.firstOrNull { it.uid == c.query["note"] } ?: BookNotes.ordered(notes).firstOrNull()
        val book = app.session.awaitStart().let {
            NoteBook.find(app.libraries, key, named?.bookTitle ?: "", t)
        }
        val payload = BookNotesDto(
            heading = if (cards.isEmpty()) t.get("my_notes") else t.get("my_notes_count", cards.size),
            cards = cards,
            book = book.let {
                // library!! is reached only when it.book is non-null, and the cover URL receives
                // the negation of opens.
                NoteBookDto(it.line, it.available, it.opens, it.book?.let { b -> coverUrl(b, it.library!!, !it.opens) }, it.library?.value, it.place.name)
            },
        )
        Reply.Text(Web.json.encodeToString(BookNotesDto.serializer(), payload), "application/json; charset=utf-8", 200)
    }

    // Заметка по uid.
    get("/api/book-notes/{uid}") { c ->
        val note = app.repo.bookNoteOnce(c.params.getValue("uid"))
            ?: throw ApiError(404, "desktop_failed")
        Reply.Text(Web.json.encodeToString(NoteDto.serializer(), note.dto()), "application/json; charset=utf-8", 200)
    }

    // Сохранение: и новая заметка, и правка существующей по uid.
    put("/api/book-notes") { c ->
        val t = app.texts()
        // Malformed JSON surfaces as IllegalArgumentException (kotlinx SerializationException
        // extends it), which becomes a 400.
        val change = try {
            Web.json.decodeFromString(NoteChangeDto.serializer(), c.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // A null or whitespace-only uid becomes "", and no existing note is looked up for it.
        val uid = (change.uid ?: "").trim()
        // Для правки ключ книги берём из хранилища, для новой заметки — из запроса.
        val existing = uid.takeIf { it.isNotEmpty() }?.let { app.repo.bookNoteOnce(it) }
        // A stored note's book key wins over the request's bookKey, so an edit cannot move a note
        // to another book.
        val key = existing?.bookKey
            ?: change.bookKey.takeIf { it.isNotBlank() }
            ?: throw ApiError(400, "desktop_failed")
        val book = findBook(app, key)
        if (book == null && existing == null) throw ApiError(404, "book_gone")
        // Title and authors come from the live book when it is found, otherwise from the existing
        // note's stored copy.
        val note = BookNote(
            uid = uid,
            bookKey = key,
            bookTitle = book?.title ?: existing!!.bookTitle,
            bookAuthors = book?.authorList?.joinToString(", ") ?: existing!!.bookAuthors,
            title = change.title,
            text = change.text,
            createdAt = 0,
            changedAt = System.currentTimeMillis(),
            deviceId = app.settings.deviceId, // своё устройство, а не переданное
        )
        // The same changedAt timestamp is passed separately and reused below for the saved line.
        val saved = app.repo.saveBookNote(note, note.changedAt)
        // Пустую заметку не возвращаем.
        val card = if (BookNotes.isEmpty(change.title, change.text)) null else saved.dto()
        // The "saved" line is formatted from the timestamp that was stored, in the user's
        // language.
        val line = NoteSave.savedLine(note.changedAt, t, Locale.forLanguageTag(t.lang))
        Reply.Text(
            Web.json.encodeToString(
                SavedNoteDto.serializer(),
                SavedNoteDto(note = card, savedLine = line),
            ),
            "application/json; charset=utf-8",
            200,
        )
    }

    // The reply carries the deleted note in the same NoteDto shape that the restore route accepts,
    // createdAt included.
    delete("/api/book-notes/{uid}") { c ->
        val note = app.repo.deleteBookNote(c.params.getValue("uid"))
            ?: throw ApiError(404, "desktop_failed")
        Reply.Text(Web.json.encodeToString(NoteDto.serializer(), note.dto()), "application/json; charset=utf-8", 200)
    }

    // Отмена удаления: заметка возвращается такой, какой её прислали, вместе с createdAt.
    post("/api/book-notes/restore") { c ->
        val dto = try {
            Web.json.decodeFromString(NoteDto.serializer(), c.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // Restoring requires a uid, a book key and non-empty content; otherwise the reply is 400.
        if (dto.uid.isBlank() || dto.bookKey.isBlank() || BookNotes.isEmpty(dto.title, dto.text)) {
            throw ApiError(400, "desktop_failed")
        }
        app.repo.restoreBookNote(dto.note())
        // The note is read back after restoring, and its absence is reported as 500.
        val back = app.repo.bookNoteOnce(dto.uid) ?: throw ApiError(500, "desktop_failed")
        Reply.Text(Web.json.encodeToString(NoteDto.serializer(), back.dto()), "application/json; charset=utf-8", 200)
    }
}

/** Заголовок Content-Disposition: в filename — только печатный ASCII без кавычек и
 *  обратной косой (прочее заменяется на '_'), полное имя — в filename*=UTF-8''. */
fun attachment(name: String): String {
    // For example, "Notes — Café" gives the plain name "Notes - Caf_": the em dash becomes a
    // hyphen and the non-ASCII é becomes '_'.
    val plain = name.replace('—', '-')
        .map { if (it in ' '..'~' && it != '"' && it != '\\') it else '_' }
        .joinToString("")
    // URLEncoder writes spaces as '+', so they are replaced with %20; "Notes — Café" becomes
    // Notes%20%E2%80%94%20Caf%C3%A9.
    val utf8 = URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
    return "attachment; filename=\"$plain\"; filename*=UTF-8''$utf8"
}
