// Stand-in for Open Library's JSON API and covers host (search.json, works, ratings, cover
// images), which cannot be reached here. It answers the same routes from a catalogue file, searching
// it for real; the program reaches it through the setting galvinix.online.address.
package galvinix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.text.Normalizer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * An Open Library stand-in over a catalogue: a JSON file `{"works": [...]}`, each work with its
 * `key` ("/works/OL1W"), `title`, optional `subtitle`, `authors`, `year`, `languages` (as
 * "eng"), `description`, `rating` ({"average", "count"}) and `cover` (an image file, relative to
 * the catalogue). The cover of the n-th work (from 1) is image id n.
 */
object OpenLibraryStandIn {
    @Serializable
    data class Catalogue(val works: List<Work> = emptyList())

    @Serializable
    data class Work(
        val key: String,
        val title: String,
        val subtitle: String? = null,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val languages: List<String> = emptyList(),
        val description: String? = null,
        val rating: Rating? = null,
        val cover: String? = null,
    )

    @Serializable
    data class Rating(val average: Double, val count: Int)

    /** Starts the stand-in on 127.0.0.1:[port] (0: any free port) with the OpenRouter stand-in beside it. */
    fun start(catalogue: Path, port: Int = 0): HttpServer {
        val works = JSON.decodeFromString(Catalogue.serializer(), Files.readString(catalogue)).works
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> ex.use { answer(it, works, catalogue.toAbsolutePath().parent) } }
        server.createContext("/api/v1/chat/completions") { ex -> ex.use(OpenRouterStandIn::answer) }
        server.start()
        return server
    }

    /** `java -cp galvinix.jar galvinix.standin.OpenLibraryStandIn <catalogue.json> [port]`; port 8765 unless given. */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(Path.of(args.getOrElse(0) { error("usage: OpenLibraryStandIn <catalogue.json> [port]") }), args.getOrNull(1)?.toInt() ?: 8765)
        println("Open Library stand-in at http://127.0.0.1:${server.address.port}")
    }

    private fun answer(ex: HttpExchange, works: List<Work>, folder: Path) {
        val path = ex.requestURI.path
        val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val work = works.firstOrNull { path == it.key + ".json" || path == it.key + "/ratings.json" }
        when {
            path == "/search.json" -> json(ex, search(works, params))
            work != null && path.endsWith("/ratings.json") ->
                json(ex, buildJsonObject { put("summary", buildJsonObject { put("average", work.rating?.average); put("count", work.rating?.count ?: 0) }) })
            // Open Library's work records carry more fields, such as authors and covers; this
            // answer gives only key, title and a typed description.
            work != null -> json(ex, buildJsonObject {
                put("key", work.key); put("title", work.title)
                work.description?.let { put("description", buildJsonObject { put("type", "/type/text"); put("value", it) }) }
            })
            else -> {
                // The size letter is ignored: S, M and L all get the same file, whereas Open
                // Library's covers host serves three sizes.
                val id = COVER.matchEntire(path)?.groupValues?.get(1)?.toInt()
                val file = id?.let { works.getOrNull(it - 1)?.cover }?.let(folder::resolve)?.takeIf(Files::isRegularFile)
                if (file == null) send(ex, 404, "text/plain", "not found".toByteArray())
                else send(ex, 200, if (file.toString().endsWith(".png")) "image/png" else "image/jpeg", Files.readAllBytes(file))
            }
        }
    }

    /** The works whose every word of `q` is in their title or authors, of `title` in their title, of `author` in their authors; exact titles first. */
    private fun search(works: List<Work>, params: Map<String, String>): JsonObject {
        fun has(text: String, words: String?) = words == null || fold(words).split(' ').all { it in fold(text).split(' ') }
        val docs = works.withIndex().filter { (_, w) ->
            has(w.title + " " + w.authors.joinToString(" "), params["q"]) && has(w.title, params["title"]) && has(w.authors.joinToString(" "), params["author"])
        }.sortedBy { (_, w) -> fold(w.title) != fold(params["title"] ?: params["q"].orEmpty()) }
            .take(params["limit"]?.toIntOrNull() ?: 100)
        return buildJsonObject {
            // numFound counts only the docs returned after the limit, whereas Open Library reports
            // the total number of matches.
            put("numFound", docs.size)
            put("docs", JsonArray(docs.map { (i, w) ->
                buildJsonObject {
                    put("key", w.key); put("title", w.title); w.subtitle?.let { put("subtitle", it) }
                    put("author_name", JsonArray(w.authors.map(::JsonPrimitive)))
                    w.year?.let { put("first_publish_year", it) }
                    // cover_i is the work's position in the catalogue, counting from 1, not an
                    // Open Library cover id, so it resolves only through the cover route here.
                    w.cover?.let { put("cover_i", i + 1) }
                    put("language", JsonArray(w.languages.map(::JsonPrimitive)))
                }
            }))
        }
    }

    private fun fold(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    internal fun json(ex: HttpExchange, body: JsonObject) = send(ex, 200, "application/json", body.toString().toByteArray())

    internal fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private val COVER = Regex("/b/id/(\\d+)-[SML]\\.jpg")
    private val JSON = Json { ignoreUnknownKeys = true }
}
