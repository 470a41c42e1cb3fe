/*
 * Keeps every library's token in one JSON map under a single secret kind; each change reads the
 * whole map, edits it and writes it back, synchronized on this object.
 */
package galvinix.desktop.share

import galvinix.app.share.store.RemoteTokens
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The tokens each library's server has handed out, kept in [ShareSecrets].
 */
class DesktopRemoteTokens(val secrets: ShareSecrets) : RemoteTokens {
    private val shape: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())

    @Synchronized override fun token(library: String): String = all()[library].orEmpty()

    @Synchronized override fun put(library: String, token: String) = keep(all() + (library to token))

    @Synchronized override fun remove(library: String) {
        all().takeIf { library in it }?.let { keep(it - library) }
    }

    /**
     * An empty map clears the secret instead of storing an empty object.
     */
    private fun keep(tokens: Map<String, String>) =
        secrets.write(KIND, tokens.takeIf { it.isNotEmpty() }?.let { Json.encodeToString(shape, it) })

    /**
     * A missing secret or unparseable JSON reads as no tokens, so token() returns an empty string
     * and the next put starts afresh.
     */
    private fun all() = secrets.read(KIND)?.let { runCatching { Json.decodeFromString(shape, it) }.getOrNull() }.orEmpty()

    private companion object {
        const val KIND = "remote-tokens"
    }
}
