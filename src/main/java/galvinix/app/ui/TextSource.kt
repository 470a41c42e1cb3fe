/*
 * Abstracts text lookup, so the ui helpers build strings without knowing where the translations
 * live.
 */
package galvinix.app.ui

/**
 * Where the ui helpers get their texts: a key and its arguments give the text in the user's
 * language. The desktop's `Texts` is one.
 */
interface TextSource {
    /**
     * The text for [key] with [args] filled in.
     */
    fun text(key: String, vararg args: Any): String

    /** The form of [key] that the count [n] calls for, filled with [args]. */
    fun plural(key: String, n: Int, vararg args: Any): String
}
