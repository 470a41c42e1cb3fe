/*
 * Shares a JSON setup, a token header name and a serializable error body.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object Web {
    /**
     * Skips unknown input keys and still writes fields holding default values.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    const val TOKEN_HEADER = "X-Galvinix-Token"

    @Serializable
    data class Problem(val error: String, val message: String)
}
