/*
 * Holds the release notes the settings list, with one Release per version and its notes per
 * language.
 */
package galvinix.app.ui

/** What changed in each version, newest first, as the settings' "What's new" lists it. */
object ReleaseNotes {
    /** One version: its number, its ISO date and its notes in each language that has them. */
    class Release(val version: String, val date: String, private val byLang: Map<String, List<String>>) {
        /** The notes in [lang], else in English. */
        fun notes(lang: String): List<String> = byLang[lang] ?: byLang["en"].orEmpty()
    }

    /**
     * Kept newest first, so a new version goes at the front. A language missing from a release
     * falls back to the English notes, and a release without English gives an empty list.
     */
    val all: List<Release> = listOf(
        Release(
            "0.17.15", "2026-12-15",
            mapOf(
                "en" to listOf(
                    "The library, the player and the settings on a page in your browser.",
                    "Sync with your other devices through a shared folder, and backups you can restore.",
                    "Covers, descriptions and ratings looked up online.",
                    "Share your library with another computer on the same network.",
                ),
            ),
        ),
    )
}
