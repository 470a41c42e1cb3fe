package galvinix.desktop.web

/** A typed API failure carrying a [status], a message [key] and its [args]. */
class ApiError(val status: Int, val key: String, vararg val args: Any) : RuntimeException(key)
