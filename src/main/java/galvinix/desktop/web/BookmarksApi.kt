/*
 * Serves the bookmark endpoints. The GET handler gathers the active library's bookmarks, books,
 * search query, date-ordering setting and device names, then encodes the result of
 * BookmarksView.of as JSON. The PUT handler checks that the id belongs to the active library
 * before it decodes the body and stores the note with the current time. deviceNames merges names
 * of synced devices with this device's own name.
 */
package galvinix.desktop.web

import galvinix.app.ui.bookmarks.BookmarksView
import galvinix.desktop.DesktopApp
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString

/** Имена устройств по их id, вместе с текущим устройством. */
internal suspend fun deviceNames(app: DesktopApp): Map<String, String> {
    // Devices with blank names are dropped, so their ids get no entry.
    val synced = app.repo.syncDevices().first()
        .filter { it.name.isNotBlank() }
        .associate { it.deviceId to it.name }
    // The local device is added last, so its settings name replaces any synced entry with the same
    // id.
    return synced + (app.settings.deviceId to app.settings.deviceName)
}

/** Эндпоинты списка закладок и их заметок. */
internal fun WebServer.bookmarksApi(app: DesktopApp) {
    get("/api/bookmarks") { call ->
        val t = app.texts()
        val active = app.active()
        val bookmarks = active.marks.allBookmarks().first()
        val books = active.books.booksWithFilesOnce()
        // A missing q parameter becomes an empty query.
        val query = call.query["q"].orEmpty()
        val byDate = app.settings.playback.value.bookmarksByDate
        // Device names are looked up only when an editor exists; otherwise the view receives an
        // empty map.
        val devices = if (active.editor == null) emptyMap() else deviceNames(app)
        Reply.Text(
            Web.json.encodeToString(
                BookmarksView.serializer(),
                BookmarksView.of(
                    bookmarks = bookmarks,
                    books = books,
                    query = query,
                    bookmarksByDate = byDate,
                    devices = devices,
                    t = t,
                    locale = Locale.forLanguageTag(t.lang),
                ),
            ),
            "application/json; charset=utf-8",
            200,
        )
    }

    // Заметку меняем только у закладки из активной библиотеки: через редактор,
    // если он есть, иначе ищем её среди всех закладок.
    put("/api/bookmarks/{id}/note") { call ->
        val id = call.params.getValue("id").toLongOrNull() ?: throw ApiError(400, "desktop_failed")
        val active = app.active()
        // The scan of all bookmarks runs only when there is no editor.
        val known = active.editor?.let { it.bookmarkOnce(id) != null }
            ?: active.marks.allBookmarks().first().any { it.id == id }
        // Unknown ids get the same 400 as non-numeric ones, before the body is read.
        if (!known) throw ApiError(400, "desktop_failed")
        val parsed = try {
            Web.json.decodeFromString<NoteChange>(call.body)
        } catch (exception: IllegalArgumentException) {
            // Malformed JSON ends up here, because kotlinx serialization errors extend
            // IllegalArgumentException.
            throw ApiError(400, "desktop_failed")
        }
        active.marks.setBookmarkNote(id, parsed.note, System.currentTimeMillis())
        Reply.Empty()
    }
}
