/*
 * Checks the English Texts bundle. Every string and every plural form must format with arguments
 * that fit its placeholders. Every key that the app builds from language codes, section styles,
 * equalizer profiles, top-row icons and window fit must exist. argsFor parses each pattern with
 * PLACEHOLDER to build the arguments.
 */
package galvinix.desktop

import galvinix.app.playback.EqProfile
import galvinix.app.ui.Languages
import galvinix.app.ui.library.TopRowIcon
import galvinix.app.ui.library.TopRowIcons
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class TextsTest {
    private val texts = Texts("en")

    /** One argument per placeholder of [pattern], of the kind its conversion asks for: a number for %d, a word for any other. */
    private fun argsFor(pattern: String): Array<Any> {
        // Maps each argument index to its conversion letter. An explicit n$ gives index n-1, and
        // other placeholders take a running counter. For example, "%2$s of %1$d" gives {1:s, 0:d}
        // and so [7, "word"]; "%d%%" gives [7]; a pattern with no placeholders gives an empty
        // array.
        val kinds = HashMap<Int, Char>()
        var next = 0
        for (m in PLACEHOLDER.findAll(pattern)) {
            val conversion = m.groupValues[2].single()
            // %% and %n take no argument.
            if (conversion == '%' || conversion == 'n') continue
            kinds[m.groupValues[1].toIntOrNull()?.minus(1) ?: next++] = conversion
        }
        return Array((kinds.keys.maxOrNull() ?: -1) + 1) { if (kinds[it] == 'd') 7 else "word" }
    }

    @Test
    fun everyStringAndPluralFormatsWithTheArgumentsItsPlaceholdersAsk() {
        assertTrue(texts.all().size > 200)
        // A pattern whose conversion does not fit the argument given throws and so fails the test.
        for ((key, pattern) in texts.all()) texts.get(key, *argsFor(pattern))
        for ((key, forms) in texts.plurals()) {
            assertTrue("other" in forms, "plural '$key' has no other form")
            for ((quantity, pattern) in forms) {
                // Takes the first count from 0 to 2 that English maps to this form; a form that no
                // such count reaches fails the test.
                val n = assertNotNull((0..2).firstOrNull { Languages.quantity("en", it) == quantity }, "'$key' has a form English never picks: $quantity")
                texts.plural(key, n, *argsFor(pattern))
            }
        }
    }

    @Test
    fun everyValueThatKeysAreBuiltFromHasItsText() {
        val keys = Texts.LANGS.map { "language_$it" } +
            SectionStyle.entries.flatMap { listOf("desktop_sections_" + it.name.lowercase(), "desktop_sections_" + it.name.lowercase() + "_hint") } +
            EqProfile.entries.map { "eq_" + it.id } + TopRowIcon.entries.map { it.label }
        // Each built key must be found by the lookup.
        for (key in keys) texts[key]
        texts.plural("toprow_fit_" + TopRowIcons.Device.WINDOW.name.lowercase(), 2, 2)
    }

    private companion object {
        /**
         * Group 1 is the optional argument index before $. Flags, width and precision follow, and
         * group 2 is the conversion letter or %.
         */
        val PLACEHOLDER = Regex("%(?:(\\d+)\\$)?[-#+ 0,(<]*\\d*(?:\\.\\d+)?([a-zA-Z%])")
    }
}
