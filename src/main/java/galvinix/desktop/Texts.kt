package galvinix.desktop

import galvinix.app.ui.Languages
import galvinix.app.ui.TextSource
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** The program's texts, read from the bundled text files in the given language, or in English where that language has none. */
class Texts(val lang: String) : TextSource {

    /**
     * An unsupported language falls back to English; each language is parsed once and shared by
     * every instance through the cache.
     */
    private val loaded: Loaded = cache.computeIfAbsent(if (lang in LANGS) lang else "en") { load(it) }

    private class Loaded(val lang: String, val strings: Map<String, String>, val plurals: Map<String, Map<String, String>>)

    override fun text(key: String, vararg args: Any): String = get(key, *args)

    /** Texts are java.util.Formatter patterns, filled with the arguments. */
    operator fun get(key: String, vararg args: Any): String {
        val text = loaded.strings[key] ?: throw IllegalArgumentException("no text '$key'")
        return text.fill(args)
    }

    override fun plural(key: String, n: Int, vararg args: Any): String {
        val forms = loaded.plurals[key] ?: throw IllegalArgumentException("no plural text '$key'")
        // A missing quantity form falls back to "other"; only when both are missing does this
        // throw.
        val text = forms[quantity(n)] ?: forms["other"] ?: throw IllegalArgumentException("no form of '$key' for $n")
        return text.fill(args)
    }

    /** All strings by key. */
    fun all(): Map<String, String> = loaded.strings

    fun plurals(): Map<String, Map<String, String>> = loaded.plurals

    /** The plural quantity name that n falls into in the loaded language. */
    private fun quantity(n: Int): String = Languages.quantity(loaded.lang, n)

    /**
     * Locale.ROOT keeps formatting independent of the user's locale, so %.1f of 1.5 gives "1.5",
     * never "1,5".
     */
    private fun String.fill(args: Array<out Any>) = String.format(Locale.ROOT, this, *args)

    companion object {
        /** Texts for a language tag, as resolved by Languages. */
        fun forTag(tag: String?): Texts = Texts(Languages.of(tag))

        /** The languages that have text files. */
        val LANGS = Languages.ALL

        private val cache = ConcurrentHashMap<String, Loaded>()

        private fun load(lang: String): Loaded {
            // English files carry no suffix: "app" gives /texts/app.xml, while "de" gives
            // /texts/app-de.xml.
            val qualifier = if (lang == "en") "" else "-$lang"
            val strings = LinkedHashMap<String, String>()
            val plurals = LinkedHashMap<String, Map<String, String>>()
            // Both files fill the same maps, so a key in desktop replaces the same key from app.
            for (name in listOf("app", "desktop")) {
                val path = "/texts/$name$qualifier.xml"
                val stream = Texts::class.java.getResourceAsStream(path)
                    ?: throw IllegalStateException("the texts $path are not in the program")
                val root = stream.use {
                    val factory = DocumentBuilderFactory.newInstance()
                    // No external DTDs or schemas are fetched while parsing.
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
                    factory.newDocumentBuilder().parse(it).documentElement
                }
                val nodes = root.childNodes
                for (i in 0 until nodes.length) {
                    // Text and comment nodes between elements are skipped; only direct children of
                    // the root are read.
                    val node = nodes.item(i) as? Element ?: continue
                    when (node.tagName) {
                        "string" -> strings[node.getAttribute("name")] = unescape(node.textContent)
                        "plurals" -> {
                            val forms = LinkedHashMap<String, String>()
                            // This finds items at any depth below the plurals element; a later
                            // item with the same quantity wins.
                            val items = node.getElementsByTagName("item")
                            for (j in 0 until items.length) {
                                val item = items.item(j) as Element
                                forms[item.getAttribute("quantity")] = unescape(item.textContent)
                            }
                            plurals[node.getAttribute("name")] = forms
                        }
                    }
                }
            }
            return Loaded(lang, strings, plurals)
        }

        /** Trims the text, drops surrounding double quotes, then resolves backslash escapes: \n, \t, and a backslash before any other character keeps that character. */
        private fun unescape(raw: String): String {
            val text = raw.trim()
            // Quotes keep edge spaces: the trimmed text " a " becomes a with a space on each side.
            val body = if (text.length >= 2 && text.startsWith('"') && text.endsWith('"')) text.substring(1, text.length - 1) else text
            val out = StringBuilder(body.length)
            var i = 0
            while (i < body.length) {
                val c = body[i]
                // A lone backslash at the very end has nothing to escape and is kept as it is.
                if (c == '\\' && i + 1 < body.length) {
                    out.append(when (val escaped = body[i + 1]) { 'n' -> '\n'; 't' -> '\t'; else -> escaped })
                    i += 2
                } else {
                    out.append(c)
                    i++
                }
            }
            return out.toString()
        }
    }
}
