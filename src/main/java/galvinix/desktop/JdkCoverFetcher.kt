package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.covers.CoverUrl
import galvinix.app.covers.Fetched
import galvinix.app.covers.ImageSniff

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * maxBytes is the largest body accepted. The default is 8 MiB, 8388608 bytes.
 */
class JdkCoverFetcher(
    private val maxBytes: Long = 8L * 1024 * 1024,
    private val userAgent: String = JdkNet.CLIENT,
    private val totalTimeoutMs: Long = 60_000,
) : CoverFetcher {

    private val client: HttpClient = HttpClient.newBuilder()
        // HTTP/1.1, not the JDK default (HTTP/2).
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * `null` on a non-image, an oversized body, a read stall, or any
     * IO failure: the contract says the image is missing, not how it
     * failed.
     */
    override fun fetch(url: String): Fetched? {
        // Normalize before touching the network; an address it
        // refuses is never fetched.
        val address = CoverUrl.normalize(url) ?: return null

        return try {
            val request = HttpRequest.newBuilder(URI(address))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", userAgent)
                .GET()
                .build()
            // The headers have arrived at this point. The body is still an unread stream.
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            // The per-read timeout above protects an idle stream; a
            // stream that keeps dribbling bytes never trips it. This
            // clock closes the body outright, whatever is mid-flight,
            // so the worst case here is bounded by the clock.
            val giveUp = WATCH.schedule(
                {
                    runCatching {
                        (response.body() as InputStream).close()
                    }
                },
                totalTimeoutMs,
                TimeUnit.MILLISECONDS,
            )
            // Every return below closes the body and cancels the clock, including a refused status
            // or type.
            try {
            (response.body() as InputStream).use { body ->
                if (response.statusCode() !in 200..299) return null

                // Anything that is not an image, such as an error page, is refused.
                val type = response
                    .headers()
                    .firstValue("Content-Type")
                    .orElse("")
                    .substringBefore(';')
                    .trim()
                    .lowercase()
                if (!type.startsWith("image/")) return null

                // Reject before reading the first byte when the
                // server says how big it is.
                if (response.headers().firstValueAsLong("Content-Length").orElse(0) > maxBytes) {
                    return null
                }

                // Reading one byte past the limit tells an exact fit from an overflow: with the
                // default, up to 8388609 bytes are read. The cap stays within Int.MAX_VALUE
                // because a byte array cannot be longer.
                val bytes = body.readNBytes((maxBytes + 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

                // A body over the limit comes back one byte longer than it.
                if (bytes.size > maxBytes) return null

                // Bytes that ImageSniff does not recognise give null, whatever Content-Type
                // claimed.
                ImageSniff.type(bytes)?.let { Fetched(bytes, it) }
            }
            } finally {
                giveUp.cancel(false)
            }
        } catch (_: InterruptedException) {
            // Interrupt is not failure. Swallowing it would hide a
            // shutdown and leave the thread running; restore it and
            // let the caller see that nothing came back.
            Thread.currentThread().interrupt()
            null
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            null // malformed URL
        }
    }

    private companion object {

        // One thread serves every fetch: a click spawns no thread.
        private val WATCH = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "cover-fetch-watch").apply { isDaemon = true }
        }
    }
}
