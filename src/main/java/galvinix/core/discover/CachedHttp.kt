/*
 * get first looks for the stored file of the request and returns its answer while that answer is
 * younger than MAX_AGE_MS. Otherwise it asks the delegate and stores a 200 answer through a
 * temporary file.
 */
package galvinix.core.discover

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Keeps the answers of [delegate] to GET requests in [dir], one file each, so that looking a book
 * up again within [MAX_AGE_MS] reaches no server. Only 200 answers are kept: being offline or a
 * failing server is not remembered. POSTs always go through (they carry keys and are not
 * repeatable look-ups).
 */
class CachedHttp(
    private val delegate: Http,
    private val dir: Path,
) : Http {
    @Serializable
    private data class Stored(val at: Long, val status: Int, val body: String)

    override fun get(url: String, headers: Map<String, String>): HttpResponse {
        val file = dir.resolve(key(url, headers) + ".json")
        val now = System.currentTimeMillis()
        /**
         * The age range starts at 0, so an entry stamped ahead of the clock is ignored and fetched
         * again.
         */
        read(file)?.takeIf { now - it.at in 0 until MAX_AGE_MS }?.let { return HttpResponse(it.status, it.body) }
        val answer = delegate.get(url, headers)
        /**
         * runCatching swallows write errors, so the caller still gets the answer when the cache
         * cannot be written.
         */
        if (answer.status == 200) runCatching {
            Files.createDirectories(dir)
            // A temp file in the same directory, moved over the target, means a reader sees either
            // the old file or the whole new one.
            val tmp = Files.createTempFile(dir, "answer", ".tmp")
            Files.writeString(tmp, JSON.encodeToString(Stored.serializer(), Stored(now, answer.status, answer.body)))
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        return answer
    }

    override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse =
        delegate.post(url, headers, body)

    /**
     * A missing or unreadable file reads as null and counts as a miss.
     */
    private fun read(file: Path): Stored? =
        runCatching { JSON.decodeFromString(Stored.serializer(), Files.readString(file)) }.getOrNull()

    private fun key(url: String, headers: Map<String, String>): String {
        // Headers are sorted by name, so the same headers in another order map to the same file.
        val text = url + headers.toSortedMap().entries.joinToString("") { "\n${it.key}: ${it.value}" }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * Seven days: 604,800,000 ms.
         */
        const val MAX_AGE_MS = 7L * 24 * 3600 * 1000
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
