/*
 * Picks the one description a book shows from its tag text, its stored rows and the user's choice.
 * resolve reads only its arguments and touches no storage.
 */
package galvinix.app.data

/**
 * Which description a book shows. The user's choice wins while it still resolves; otherwise the
 * custom text, then the description in the files' tags, then the newest downloaded description in
 * the book's language, then the newest downloaded one.
 */
object DescriptionResolver {
    /**
     * The description shown: its [kind] and [ref] are those of the choice that selects it ("files"
     * has no ref; a stored row's ref is its id); [source] is empty for the files' own text.
     */
    data class Shown(val text: String, val source: String, val kind: String?, val language: String?, val ref: String?)

    fun resolve(
        fileDescription: String?,
        language: String?,
        rows: List<DescriptionEntity>,
        choice: DescriptionChoiceEntity?,
    ): Shown? {
        /**
         * Blank tag text counts as no files description.
         */
        val files = fileDescription?.takeIf { it.isNotBlank() }?.let { Shown(it, "", "files", null, null) }
        /**
         * When several custom rows exist, the last one in the given list wins.
         */
        val custom = rows.lastOrNull { it.kind == "custom" }
        /**
         * Sorted oldest first, with ties broken by id, so lastOrNull below gives the newest.
         */
        val downloaded = rows.filter { it.kind == "downloaded" }.sortedWith(compareBy({ it.addedAt }, { it.id }))
        /**
         * A choice whose target is gone, such as a custom choice with no custom row or an id no
         * row has, falls through to the defaults; only none returns null outright.
         */
        val chosen = when (choice?.kind) {
            "none" -> return null
            "files" -> files
            "custom" -> custom?.let(::shown)
            "downloaded" -> downloaded.firstOrNull { it.id.toString() == choice.ref }?.let(::shown)
            else -> null
        }
        /**
         * Language matching ignores case: with language en and downloads [EN older, de newer], the
         * EN row is shown; with no language, or no match, the newest download is shown.
         */
        return chosen ?: custom?.let(::shown) ?: files
            ?: (downloaded.lastOrNull { language != null && it.language.equals(language, ignoreCase = true) } ?: downloaded.lastOrNull())
                ?.let(::shown)
    }

    /**
     * ref is the row id as text, the same form in which a downloaded choice stores its ref.
     */
    private fun shown(row: DescriptionEntity) = Shown(row.text, row.source.orEmpty(), row.kind, row.language, row.id.toString())
}
