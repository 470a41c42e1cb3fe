package galvinix.desktop.web

import galvinix.desktop.AppPrefs
import galvinix.desktop.DesktopApp

import java.io.IOException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Applies the posted app-preference fields on top of the current ones. Values
 * that cannot be decoded are rejected and nothing is persisted.
 */
internal suspend fun appSettings(app: DesktopApp, call: Call): Reply {
    // Only the fields carried are touched, so posting this section cannot
    // reset anything else.
    val current = app.settings.app.value
    val next = call.fields(APP_FIELDS)
    // Decoded up front only to learn the requested state; each update below merges again against
    // its own stored value.
    val asking = try {
        Web.json.decodeFromJsonElement(
            AppPrefs.serializer(),
            JsonObject(Web.json.encodeToJsonElement(AppPrefs.serializer(), current).jsonObject + next),
        )
    } catch (_: IllegalArgumentException) {
        throw ApiError(400, "desktop_failed")
    }
    // The sync counts as turned on only when the body itself sends "true".
    val turnsOn = asking.syncSettings &&
        (next["syncSettings"] as? JsonPrimitive)?.content == "true"
    // Turning the sync on while no mode is on record first asks for one; a
    // pending offer is answered with 409 and the switch is left unchanged.
    if (turnsOn && !app.settings.settingsChosen) {
        // I/O and permission failures both report the same 400 code.
        val asked = try {
            app.jobs.settingsOffer()
        } catch (_: IOException) {
            throw ApiError(400, "sync_status_folder")
        } catch (_: SecurityException) {
            throw ApiError(400, "sync_status_folder")
        }
        if (asked != null) {
            val answer = OfferAnswer(offerDto(asked.second, asked.first, app.texts()))
            return Reply.Text(
                Web.json.encodeToString(OfferAnswer.serializer(), answer),
                "application/json; charset=utf-8",
                409,
            )
        }
        // No offer to answer: the switch comes on and the sync is started.
        app.settings.updateApp {
            // Merged against the value inside the update rather than the earlier snapshot, so
            // changes made in between survive.
            try {
                Web.json.decodeFromJsonElement(
                    AppPrefs.serializer(),
                    JsonObject(Web.json.encodeToJsonElement(AppPrefs.serializer(), it).jsonObject + next),
                )
            } catch (_: IllegalArgumentException) {
                throw ApiError(400, "desktop_failed")
            }
        }
        // Runs only after the switch has been persisted.
        app.jobs.settingsOn()
        return Reply.Empty()
    }
    // Reached when the sync is not being turned on, or a mode is already on record.
    app.settings.updateApp {
        try {
            Web.json.decodeFromJsonElement(
                AppPrefs.serializer(),
                JsonObject(Web.json.encodeToJsonElement(AppPrefs.serializer(), it).jsonObject + next),
            )
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
    }
    return Reply.Empty()
}
