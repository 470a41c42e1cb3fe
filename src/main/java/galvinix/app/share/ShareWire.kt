/*
 * Holds the JSON format and the three messages of pairing and the library list, serialized with
 * kotlinx.serialization on both sides.
 */
package galvinix.app.share

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The JSON a sharer and its listeners exchange. */
internal object ShareWire {
    /**
     * Unknown keys are skipped, so a message with more fields is still read; defaults are not
     * written, so a Pair with an empty device goes out as the code alone.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /** `POST /pair`: the code typed and the name of the device typing it. */
    @Serializable
    data class Pair(val code: String, val device: String = "")

    /** The answer to a right code: the library and the token it accepts from now on. */
    @Serializable
    data class Paired(val id: String, val name: String, val token: String)

    /** `GET /library`: the books, as of [revision]. */
    @Serializable
    data class Snapshot(val id: String, val name: String, val revision: Long, val books: List<SharedBook>)
}
