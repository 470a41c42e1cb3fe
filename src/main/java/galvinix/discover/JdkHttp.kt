/*
 * Implements the discovery Http interface with one shared JDK client: get and post only choose the
 * method, and send builds the request, adds the headers, reads at most 4 MiB of the body as UTF-8
 * and turns every failure into a 599 answer instead of an exception.
 */
package galvinix.discover

import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration

/**
 * [Http] over the JDK's client, sending [userAgent]. A failed exchange answers 599 with the
 * failure's name; an interrupted one answers 599 "stopped" and keeps the thread's interrupt.
 */
class JdkHttp(private val userAgent: String) : Http {
    /**
     * HTTP/1.1 only, 15 s to connect, and redirects followed except from HTTPS to HTTP, as the
     * NORMAL policy does.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override fun get(url: String, headers: Map<String, String>) = send(url, headers) { GET() }

    override fun post(url: String, headers: Map<String, String>, body: String) =
        send(url, headers) { POST(HttpRequest.BodyPublishers.ofString(body)) }

    private fun send(url: String, headers: Map<String, String>, method: HttpRequest.Builder.() -> HttpRequest.Builder): HttpResponse =
        try {
            val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).header("User-Agent", userAgent)
            // header adds a value rather than replacing one, so a User-Agent in headers is sent
            // alongside userAgent.
            headers.forEach { (name, value) -> request.header(name, value) }
            val response = client.send(request.method().build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream())
            // A longer body is cut at MAX_BODY bytes and may end mid-character, which the UTF-8
            // decoding replaces.
            val body = response.body().use { it.readNBytes(MAX_BODY) }
            HttpResponse(response.statusCode(), String(body, Charsets.UTF_8))
        } catch (e: InterruptedException) {
            // Sets the interrupt flag again after the catch, so the caller's thread still sees it
            // was interrupted.
            Thread.currentThread().interrupt()
            HttpResponse(599, "stopped")
        } catch (e: Exception) {
            // An I/O failure, a timeout or a malformed address: nobody answered.
            HttpResponse(599, e.javaClass.simpleName)
        }

    private companion object {
        const val MAX_BODY = 4 * 1024 * 1024
    }
}
