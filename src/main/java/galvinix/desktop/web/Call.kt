/*
 * Holds request params, query values and raw body bytes, and decodes the body text lazily, only
 * once.
 */
package galvinix.desktop.web

class Call(
    val params: Map<String, String>,
    val query: Map<String, String>,
    val bytes: ByteArray,
    val secret: String? = null,
) {
    constructor(
        params: Map<String, String>,
        query: Map<String, String>,
        body: String,
    ) : this(params, query, body.toByteArray())

    val body: String by lazy { bytes.decodeToString() }

    inline fun <reified T> json(): T = try {
        Web.json.decodeFromString<T>(body)
    } catch (e: IllegalArgumentException) {
        // Malformed or mistyped JSON, including SerializationException as a subclass, becomes a
        // 400 ApiError.
        throw ApiError(400, "desktop_failed")
    }
}
