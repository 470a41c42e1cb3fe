/*
 * Serves the web panel's library picker: librariesDto builds the picker state from the active
 * library, remembered remote libraries and discovery results, and librariesApi registers routes
 * that read that state, switch, add, pair, enter a code or forget a library. The add, pair and
 * code routes first require a working player, then run their network step through attempt under
 * one shared Mutex, so only one pairing step runs at a time. attempt maps failures to text keys
 * through addKey. Choose answers with refreshed picker state, pairing routes answer with the
 * library's name, and forget answers with an empty reply.
 */
package galvinix.desktop.web

import galvinix.app.library.LibraryId
import galvinix.app.share.AddLibraryError
import galvinix.app.share.Away
import galvinix.app.share.FoundLibrary
import galvinix.app.share.LibraryReach
import galvinix.app.share.LibrarySelection
import galvinix.app.share.Remembered
import galvinix.app.share.RemoteLibrary
import galvinix.app.share.ShareAddressText
import galvinix.app.share.ShareFailure
import galvinix.app.share.reachNow
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * cleanCode truncates longer codes instead of rejecting them; for example " 12 34 " becomes
 * "1234", and a 25-character code keeps its first 20 characters.
 */
private const val MAX_CODE = 20

/**
 * The library picker state for the web panel, answering both `GET /api/libraries` and the
 * switch request, with its copy in [t]'s language.
 */
suspend fun librariesDto(app: DesktopApp, t: Texts): LibrariesDto {
    val active = app.active()
    // Only RemoteLibrary entries are kept, each flattened to a Remembered that carries its current
    // name, reach, host and port.
    val remembered = app.libraries.known.value
        .filterIsInstance<RemoteLibrary>()
        .map { Remembered(it.id, it.name.value, it.reach.value, it.address.host, it.address.port) }

    val rows = LibrarySelection.rows(remembered, found(app), active.id)
    val searching = app.sharing.store.searching.first()
    val remote = !active.id.isLocal
    // Without a playable player, the arrow only reflects whether the active library is remote, and
    // the search state is ignored.
    val arrow = if (app.playback.canPlay) LibrarySelection.arrow(searching, remote) else remote
    val reachName = LibraryReach.look(remote, active.reachNow()).name

    return LibrariesDto(
        arrow = arrow,
        look = reachName,
        remoteName = if (remote) active.name?.value ?: active.id.value else null,
        active = active.id.value,
        rows = rows.map { row ->
            val name = row.name ?: t.get("desktop_library_this_computer")
            val away = row.away
            // A row can be forgotten only when it is remote and discovery is not currently seeing
            // it.
            LibraryChoiceDto(
                id = row.id.value,
                name = name,
                active = row.active,
                found = row.found != null,
                away = away?.name,
                awayText = away?.let {
                    // NEEDS_CODE gets its own text, and every other Away value shares the
                    // unreachable text.
                    t.get(if (it == Away.NEEDS_CODE) "library_choice_needs_code" else "library_choice_unreachable")
                },
                canForget = !row.id.isLocal && row.found == null,
                // Only this computer and remembered libraries can be switched to; one only heard is paired first.
                canOpen = row.id.isLocal || remembered.any { it.id == row.id },
            )
        },
    )
}

/** Libraries currently seen by discovery, or none when discovery is off. */
private fun found(app: DesktopApp): List<FoundLibrary> = app.sharing.discovery?.found?.value.orEmpty()

fun WebServer.librariesApi(app: DesktopApp) {
    // One lock per route registration, shared by add, pair and code; choose and forget never take
    // it.
    val pairing = Mutex()

    get("/api/libraries") { Reply.json(librariesDto(app, app.texts()), 200) }

    post("/api/libraries/choose") { req ->
        val body = try {
            // kotlinx serialization's decoding errors are IllegalArgumentExceptions, so malformed
            // or incomplete JSON becomes a 400.
            Web.json.decodeFromString(LibraryIdDto.serializer(), req.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        val id = LibraryId(body.id)

        // Only a remote library needs a working player to switch to.
        if (!id.isLocal) needsPlayer(app)
        // A switch that switchTo refuses is answered with 404.
        if (!app.session.switchTo(id)) throw ApiError(404, "desktop_failed")

        Reply.json(librariesDto(app, app.texts()), 200)
    }

    // The player check comes before parsing, so without a player even a malformed body gets 409.
    post("/api/libraries/add") { req ->
        needsPlayer(app)
        val body = try {
            Web.json.decodeFromString(AddLibraryDto.serializer(), req.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // An unparseable address fails with 400 and the address key before the lock is taken or
        // the network is touched.
        val share = ShareAddressText.parse(body.address)
            ?: throw ApiError(400, addKey(AddLibraryError.ADDRESS))

        attempt(pairing) { app.addLibrary(share.host, share.port, cleanCode(body.code)).name.value }
    }

    post("/api/libraries/pair") { req ->
        needsPlayer(app)
        val body = try {
            Web.json.decodeFromString(LibraryCodeDto.serializer(), req.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // Pairing only targets a library discovery sees right now; an unseen id, or discovery
        // being off, is answered with 404 and the unreachable key.
        val found = found(app).firstOrNull { it.id == body.id }
            ?: throw ApiError(404, addKey(AddLibraryError.UNREACHABLE))

        attempt(pairing) {
            // The switch runs inside the same locked block, after the add has returned the
            // library.
            val library = app.addLibrary(found.host, found.port, cleanCode(body.code))
            // A freshly paired library becomes the active one.
            app.session.switchTo(library.id)
            library.name.value
        }
    }

    post("/api/libraries/code") { req ->
        needsPlayer(app)
        val body = try {
            Web.json.decodeFromString(LibraryCodeDto.serializer(), req.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // A code can only be entered for a library that app.remote already knows; an unknown id
        // gives 404.
        val library = app.remote.byId(LibraryId(body.id)) ?: throw ApiError(404, "desktop_failed")

        attempt(pairing) {
            app.remote.enterCode(library.id, cleanCode(body.code), app.settings.deviceName)
            library.name.value
        }
    }

    post("/api/libraries/forget") { req ->
        val body = try {
            Web.json.decodeFromString(LibraryIdDto.serializer(), req.body)
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        val id = LibraryId(body.id)
        // The local library cannot be forgotten.
        if (id.isLocal) throw ApiError(400, "desktop_failed")
        if (app.remote.byId(id) == null) throw ApiError(404, "desktop_failed")

        app.session.forget(id)
        Reply.Empty()
    }
}

/** The text key for an add-library error. */
fun addKey(error: AddLibraryError): String = when (error) {
    AddLibraryError.ADDRESS -> "library_add_error_address"
    AddLibraryError.UNREACHABLE -> "library_add_error_unreachable"
    AddLibraryError.WRONG_CODE -> "library_add_error_wrong_code"
    AddLibraryError.LOCKED -> "library_add_error_locked"
    AddLibraryError.PROTOCOL -> "library_add_error_protocol"
    AddLibraryError.NOT_THE_LIBRARY -> "library_add_error_not_the_library"
}

/**
 * Runs a pairing step under the [pairing] lock and answers with the library's name; failures
 * become keyed API errors.
 */
private suspend fun attempt(pairing: Mutex, block: suspend () -> String): Reply = try {
    // The lock is held for the whole block, including any network work, and the reply is built
    // while it is still held.
    pairing.withLock { Reply.json(AddedDto(block()), 200) }
} catch (e: ShareFailure) {
    // A wrong code gives 403; any other share failure gives 409, with the key from
    // AddLibraryError.of.
    val status = if (e is ShareFailure.WrongCode) 403 else 409
    throw ApiError(status, addKey(AddLibraryError.of(e)))
} catch (e: ApiError) {
    // ApiError and cancellation are rethrown unchanged so the catch-all below does not turn them
    // into an unreachable error.
    throw e
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    // Any other exception is reported as unreachable with 409.
    throw ApiError(409, addKey(AddLibraryError.UNREACHABLE))
}

/** Drops whitespace from a typed code and caps its length. */
private fun cleanCode(code: String): String =
    code.filterNot { it.isWhitespace() }.take(MAX_CODE)

/** Rejects the request when there is no player to play with. */
private fun needsPlayer(app: DesktopApp) {
    // Answers 409 with the no-player key.
    if (!app.playback.canPlay) throw ApiError(409, "desktop_no_player")
}
