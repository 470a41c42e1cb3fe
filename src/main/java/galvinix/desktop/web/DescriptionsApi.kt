/*
 * Serves the HTTP endpoints for a book's descriptions and turns the stored description options
 * into DTOs for the browser. A search runs on the server, and its hits are stored in a shared
 * Searches holder. The handle it returns comes back with the browser's index picks when hits are
 * copied into the repository. The other routes look up the book by its key, then set which option
 * is shown, save custom text, or delete one downloaded row.
 */
package galvinix.desktop.web

import galvinix.app.data.BookEntity
import galvinix.app.data.DescriptionEntity
import galvinix.app.data.DescriptionResolver
import galvinix.app.descriptions.DescriptionPolicy
import galvinix.app.descriptions.DescriptionSearch
import galvinix.app.ui.book.DescriptionOption
import galvinix.core.discover.DescriptionHit
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Источник и язык описания одной строкой; пустые части пропускаются. */
fun sourceLine(source: String?, language: String?): String =
    listOfNotNull(
        source?.takeIf { it.isNotBlank() },
        language?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT))
        .joinToString(" \u00B7 ")

/**
 * Builds one DTO per description option, in the order DescriptionOption.options returns them, and
 * marks the one equal to the resolved selection.
 */
fun descriptionOptions(
    t: Texts,
    book: BookEntity,
    rows: List<DescriptionEntity>,
    shown: DescriptionResolver.Shown?,
): List<DescriptionOptionDto> {
    // Passes the length twice: once to pick the plural form and once as the number shown, so a
    // 1200-character text gets the plural form for 1200.
    fun chars(text: String) = t.plural("book_description_chars", text.length, text.length)
    val options = DescriptionOption.options(book.fileDescription, rows)
    // With a null shown value, which entry gets marked is decided by DescriptionOption.selected.
    val selected = DescriptionOption.selected(options, shown)
    return options.map { o ->
        when (o) {
            is DescriptionOption.Saved -> DescriptionOptionDto(
                o.tag,
                sourceLine(o.row.source, o.row.language).ifBlank { t.get("book_description_section") },
                chars(o.row.text),
                o.row.text,
                o == selected,
                true,
                true,
                o.choice.first,
                o.choice.second)
            is DescriptionOption.Files -> DescriptionOptionDto(
                o.tag,
                t.get("book_description_from_files"),
                chars(o.text),
                o.text,
                o == selected,
                false,
                true,
                o.choice.first,
                null)
            is DescriptionOption.Custom -> DescriptionOptionDto(
                o.tag,
                t.get("book_description_custom"),
                null,
                o.row?.text,
                o == selected,
                false,
                o.row != null,
                o.choice.first,
                o.choice.second)
            // The None entry carries a hint text in place of a description, and passes null as its
            // second choice part, as Files does.
            DescriptionOption.None -> DescriptionOptionDto(
                o.tag,
                t.get("book_description_none"),
                null,
                t.get("book_description_none_hint"),
                o == selected,
                false,
                true,
                o.choice.first,
                null)
        }
    }
}

/** Описания книги: поиск ведёт сервер, браузер выбирает кандидатов по номеру
 *  из сохранённой выдачи, а не произвольные URL. Удалить можно только
 *  скачанную копию. */

fun WebServer.descriptionsApi(app: DesktopApp) {
    val repo = app.repo
    // One holder shared by all search and copy requests on this server, so a copy can only pick
    // from hits that an earlier search kept.
    val searches = Searches<DescriptionHit>()

    // Searches online for description candidates and returns each hit with its position, which
    // later serves as its pick number.
    post("/api/books/{key}/descriptions/search") { call ->
        val book = app.editor().bookOnce(call.params.getValue("key"))?.book
            ?: throw ApiError(404,"book_gone")
        val request = try {
            Web.json.decodeFromString<QueryDto>(call.body)
        } catch (e: IllegalArgumentException) { throw ApiError(400,"desktop_failed") }
        val query = request.query.trim()
        // The network check comes before the empty-query check, so even a blank query gets 503
        // while offline.
        val net = app.net?.takeIf { it.online() }
            ?: throw ApiError(503,"book_find_covers_offline")
        val policy = app.policy()
        val texts = app.texts()
        val found = if (query.isEmpty()) {
            emptyList()
        } else {
            // Runs the lookup on the IO dispatcher, and any failure inside it becomes an empty hit
            // list, so a failed search still answers 200.
            withContext(Dispatchers.IO) { runCatching {
                DescriptionSearch.finderForPerson(net.http, policy, app.secrets.get())
                    .find(query, policy, book.language)
            }.getOrDefault(emptyList()) }
        }
        // The result is kept even when it is empty, so every reply carries a handle the browser
        // can send back.
        val search = searches.keep(found)
        // Builds the summary from title, joined authors and year, skipping nulls and a blank
        // author list, and always adds the length. For example, title Dune with no authors, no
        // year and 1200 characters gives Dune · followed by the plural text for 1200.
        val results = found.mapIndexed { index, description ->
            DescriptionHitDto(
                index,
                sourceLine(description.source, description.language),
                listOfNotNull(description.title,
                    description.authors.joinToString(", ").ifBlank { null },
                    description.year)
                    .plus(texts.plural(
                        "book_description_chars", description.text.length,
                        description.text.length))
                    .joinToString(" \u00B7 "),
                description.text)
        }
        Reply.Text(Web.json.encodeToString(
            DescriptionSearchDto.serializer(),
            DescriptionSearchDto(search, results)),
            "application/json; charset=utf-8", 200)
    }

    // Copies the chosen hits from a kept search into the book's descriptions.
    post("/api/books/{key}/descriptions/copy") { call ->
        val book = app.editor().bookOnce(call.params.getValue("key"))?.book
            ?: throw ApiError(404,"book_gone")
        val request = try {
            Web.json.decodeFromString<PicksDto>(call.body)
        } catch (e: IllegalArgumentException) { throw ApiError(400,"desktop_failed") }
        val results = searches.get(request.search)
            ?: throw ApiError(400,"desktop_failed")
        // Duplicate indices are dropped, and one bad index rejects the whole request before
        // anything is saved.
        val picks = request.picks.distinct().map {
            results.getOrNull(it) ?: throw ApiError(400,"desktop_failed")
        }
        repo.addDescriptions(book.bookKey, picks.map {
            DescriptionPolicy.row(
                book.bookKey, it.text, it.source, it.language, it.pageUrl)
        }, true)
        Reply.Empty()
    }

    put("/api/books/{key}/description") { call ->
        val book = app.editor().bookOnce(call.params.getValue("key"))?.book
            ?: throw ApiError(404,"book_gone")
        val wanted = try {
            Web.json.decodeFromString<ChoiceChange>(call.body)
        } catch (e: IllegalArgumentException) { throw ApiError(400,"desktop_failed") }
        // Rebuilds the options from current rows so the requested kind and ref must match an
        // option that exists now.
        val options = DescriptionOption.options(
            book.fileDescription, repo.descriptionsOnce(book.bookKey))
        val option = options.firstOrNull {
            it.choice.first == wanted.kind
                && it.choice.second == wanted.ref
                && !(it is DescriptionOption.Custom && it.row == null)
        } ?: throw ApiError(400,"desktop_failed")
        repo.chooseDescription(book.bookKey, option.choice.first, option.choice.second)
        Reply.Empty()
    }

    put("/api/books/{key}/description/custom") { call ->
        val book = app.editor().bookOnce(call.params.getValue("key"))?.book
            ?: throw ApiError(404,"book_gone")
        val custom = try {
            Web.json.decodeFromString<TextDto>(call.body)
        } catch (e: IllegalArgumentException) { throw ApiError(400,"desktop_failed") }
        // Saving custom text does not call chooseDescription here, so any change of which option
        // is shown is up to the repository.
        repo.saveCustomDescription(book.bookKey, custom.text)
        Reply.Empty()
    }

    delete("/api/books/{key}/descriptions/{id}") { call ->
        val book = app.editor().bookOnce(call.params.getValue("key"))?.book
            ?: throw ApiError(404,"book_gone")
        // A non-numeric id parses to null and matches no row, so it gets 404 like an unknown id,
        // and only rows of kind downloaded can be deleted.
        val row = repo.descriptionsOnce(book.bookKey)
            .firstOrNull { it.id == call.params.getValue("id").toLongOrNull() && it.kind == "downloaded" }
            ?: throw ApiError(404,"desktop_failed")
        repo.deleteDescription(row.id)
        Reply.Empty()
    }
}
