/*
 * Sends one prompt to the OpenRouter chat completions endpoint, authorised with the key given at
 * construction, and returns the reply text.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.Http
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The OpenRouter chat API, asked with the user's [key]: one question to a language model, answered as text. */
class OpenRouter(private val http: Http, private val key: String) {
    /** The model's answer to [prompt], trimmed; null when the call fails or the answer is empty. */
    fun ask(prompt: String): String? {
        val body = buildJsonObject {
            put("model", MODEL)
            // The conversation holds just this one user turn; no system message or history is
            // sent.
            putJsonArray("messages") { add(buildJsonObject { put("role", "user"); put("content", prompt) }) }
        }
        val answer = http.post(
            DefaultSources.address("https://openrouter.ai") + "/api/v1/chat/completions",
            mapOf("Authorization" to "Bearer $key", "Content-Type" to "application/json"),
            body.toString(),
        )
        // Any status other than 200 gives null without reading the body.
        if (answer.status != 200) return null
        return runCatching {
            // A missing or empty choices array, or a content that is not a string, throws here.
            // runCatching turns that into null, and a reply that is blank after trimming is null
            // too.
            val message = Json.parseToJsonElement(answer.body).jsonObject["choices"]!!.jsonArray[0].jsonObject["message"] as JsonObject
            (message["content"] as JsonPrimitive).content.trim()
        }.getOrNull()?.takeIf(String::isNotEmpty)
    }

    private companion object {
        const val MODEL = "openai/gpt-4o-mini"
    }
}
