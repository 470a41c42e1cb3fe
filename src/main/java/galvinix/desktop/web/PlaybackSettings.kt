package galvinix.desktop.web

import galvinix.app.playback.PlaybackPrefs
import galvinix.desktop.DesktopApp
import galvinix.desktop.clamped

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Applies the posted playback fields on top of the current playback
 * preferences. Unusable values are rejected and nothing is persisted.
 */
internal suspend fun playbackSettings(app: DesktopApp, call: Call): Reply {
    // Only the sent fields change; the rest keep their current values.
    val sent: JsonObject = call.fields(PLAYBACK_FIELDS)
    app.settings.update {
        val merged = try {
            val current: JsonElement = Web.json.encodeToJsonElement(PlaybackPrefs.serializer(), it)
            // Sent keys override current ones in the map sum; a wrong-typed value fails decoding
            // and becomes a 400.
            Web.json.decodeFromJsonElement(PlaybackPrefs.serializer(), JsonObject(current.jsonObject + sent))
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // Applied to the merged result, so kept and sent values both pass through clamped.
        merged.clamped()
    }
    return Reply.Empty()
}
