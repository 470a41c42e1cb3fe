/*
 * Models a web reply as one of three forms (text with status and headers, raw bytes, or no body),
 * and json() serializes any value through Web.json into a UTF-8 JSON Text reply.
 */
package galvinix.desktop.web

import kotlinx.serialization.encodeToString

sealed class Reply {
    companion object {
        inline fun <reified T> json(value: T, status: Int = 200): Reply {
            return Text(Web.json.encodeToString(value), "application/json; charset=utf-8", status)
        }
    }

    class Text(
        val body: String,
        val contentType: String,
        val status: Int = 200,
        val headers: Map<String, String> = emptyMap(),
    ) : Reply()

    class Bytes(
        val bytes: ByteArray,
        val contentType: String,
    ) : Reply()

    /**
     * Defaults to 204, the HTTP status for a success with no content.
     */
    class Empty(val status: Int = 204) : Reply()
}
