// Stand-in for the OpenRouter chat completions API, a language model that cannot be reached or
// rebuilt here. It answers in the API's JSON shape with text taken from the request: the last line
// of the last message, which is where the program's questions put the text they ask about.
package galvinix.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** `POST /api/v1/chat/completions`, served beside [OpenLibraryStandIn]; a request without a bearer key gets 401. */
object OpenRouterStandIn {
    fun answer(ex: HttpExchange) {
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (ex.requestMethod != "POST" || key.isNullOrEmpty()) return OpenLibraryStandIn.send(ex, 401, "application/json", """{"error":{"code":401}}""".toByteArray())
        val request = runCatching { Json.parseToJsonElement(ex.requestBody.readAllBytes().decodeToString()).jsonObject }.getOrNull()
        // Content sent as an array of parts, which the real API accepts, gets a 400 here.
        val asked = request?.get("messages")?.jsonArray?.lastOrNull()?.jsonObject?.get("content") as? JsonPrimitive
            ?: return OpenLibraryStandIn.send(ex, 400, "application/json", """{"error":{"code":400}}""".toByteArray())
        OpenLibraryStandIn.json(ex, buildJsonObject {
            put("id", "stand-in")
            put("object", "chat.completion")
            // The real response also carries fields such as created and usage, which are left out
            // here.
            put("model", request["model"] ?: JsonPrimitive(""))
            put("choices", JsonArray(listOf(buildJsonObject {
                put("index", 0)
                put("message", buildJsonObject { put("role", "assistant"); put("content", asked.content.trim().lines().last()) })
                put("finish_reason", "stop")
            })))
        })
    }
}
