package galvinix.desktop.web

import galvinix.app.share.ShareNote
import galvinix.app.share.ShareStore
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import galvinix.desktop.share.AddressChoice
import galvinix.desktop.share.sharingHint
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** The sharing settings view. */
internal suspend fun sharingDto(app: DesktopApp, t: Texts): SharingDto {
    val sharing = app.sharing
    val state = sharing.engine.state.value
    val enabled = sharing.store.enabled.first()
    // Counts as running only when the stored switch is on, even if the engine still reports
    // running.
    val running = enabled && state.running
    val note = when {
        // While waiting, the waiting text replaces any engine note.
        sharing.waiting.value -> t.get("desktop_share_waiting")
        else -> when (sharing.engine.note.value) {
            null -> if (running && sharing.tunnel()) t.get("desktop_share_vpn") else null
            ShareNote.NO_NETWORK -> t.get("share_note_no_network")
            ShareNote.LEFT_NETWORK -> t.get("share_note_left_network")
            ShareNote.FAILED -> t.get("share_note_failed")
        }
    }
    return SharingDto(
        enabled,
        running,
        sharing.store.name.first(),
        ShareStore.MAX_NAME,
        if (running) sharing.store.code.first() else null,
        if (running) state.listeners else 0,
        if (running) AddressChoice.shown(state.host, state.port) else null,
        note,
        sharingHint(t),
        sharing.store.searching.first(),
        app.playback.canPlay,
    )
}

/** The sharing settings half of [WebServer]: the switch, rename, fresh
 *  PIN, and the PIN-search toggle. */
internal fun WebServer.sharingApi(app: DesktopApp) {
    get("/api/sharing") {
        Reply.Text(Web.json.encodeToString(sharingDto(app, app.texts())), "application/json; charset=utf-8", 200)
    }
    put("/api/sharing") { req ->
        val body = try {
            // A valid JSON array or scalar fails the cast and gets the same 400 as malformed text.
            Web.json.parseToJsonElement(req.body) as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        } ?: throw ApiError(400, "desktop_failed")
        // Strict projection: only the keys this surface defines, by exact
        // name, with exactly the wire types — a misspelled enable/enabled or
        // an enable=1 is rejected.
        val unknown = body.keys - setOf("enabled", "name", "searching")
        if (unknown.isNotEmpty()) throw ApiError(400, "desktop_failed")
        // An absent key gives null and leaves that setting alone, but an explicit JSON null is a
        // non-string primitive with no boolean value and is rejected, as are numbers and "true" as
        // a string.
        fun kbool(name: String) = when (val v = body[name]) {
            null -> null
            is JsonPrimitive -> if (v.isString) throw ApiError(400, "desktop_failed")
                else v.booleanOrNull ?: throw ApiError(400, "desktop_failed")
            else -> throw ApiError(400, "desktop_failed")
        }
        // An explicit JSON null is not a string, so it is rejected rather than read as the text
        // "null".
        fun kstr(name: String) = when (val v = body[name]) {
            null -> null
            is JsonPrimitive -> if (v.isString) v.content else throw ApiError(400, "desktop_failed")
            else -> throw ApiError(400, "desktop_failed")
        }
        val enabled = kbool("enabled")
        val searching = kbool("searching")
        val name = kstr("name")
        // Searching without a player is refused before anything is applied.
        if (searching == true && !app.playback.canPlay) throw ApiError(409, "desktop_no_player")
        // Apply name then switch then search, before the response describes
        // the resulting state.
        name?.let { app.sharing.engine.rename(it) }
        if (enabled != null) app.sharing.switch(enabled)
        if (searching != null) app.sharing.store.setSearching(searching)
        Reply.Text(Web.json.encodeToString(sharingDto(app, app.texts())), "application/json; charset=utf-8", 200)
    }
    post("/api/sharing/code") {
        app.sharing.engine.newCode()
        Reply.Text(Web.json.encodeToString(sharingDto(app, app.texts())), "application/json; charset=utf-8", 200)
    }
}
