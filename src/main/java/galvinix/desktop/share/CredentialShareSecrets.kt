package galvinix.desktop.share

import galvinix.desktop.DataDir
import galvinix.desktop.SecretStore
import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * Any secret at any size. One credential holds at most [Credentials.MAX_BLOB]
 * bytes, so big values spill into many part entries named after the head entry.
 *
 * The head entry starts with a line naming this write's parts and how many there
 * are, followed by the first part. Each write fills fresh parts and then lands the
 * head entry in one step; the older parts go only after that. So a read sees the
 * old value or the new one, never a mix.
 */
class CredentialShareSecrets(
    private val dirs: DataDir,
    private val store: Credentials,
) : ShareSecrets {
    /**
     * A missing head, or one not in this format, reads as no value.
     */
    @Synchronized override fun read(kind: String): String? {
        val head = head(kind) ?: return null
        val out = ByteArrayOutputStream().apply { write(head.first) }
        for (i in 1 until head.count) {
            // If any named part is gone, the whole value reads as null, never a truncated one.
            out.write(store.read(part(kind, head.written, i)) ?: return null)
        }
        // Decoded only after every part is joined, so a UTF-8 character split across two parts
        // comes back whole.
        return out.toString(Charsets.UTF_8)
    }

    @Synchronized override fun write(kind: String, value: String?) {
        // Read before writing, so the parts of the value being replaced can be dropped at the end.
        val old = head(kind)
        if (value == null) {
            // One entry goes, and the value with it. The parts it knew of are
            // cleared below.
            store.delete(target(dirs, kind))
        } else {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // Always at least one part, so an empty value is an empty head part. For example, 5000
            // bytes give three parts of 2400, 2400 and 200.
            val parts = (0 until maxOf(1, (bytes.size + PART - 1) / PART))
                .map { bytes.copyOfRange(it * PART, minOf(bytes.size, (it + 1) * PART)) }
            // Six random bytes give a 12-character hex name.
            val token = ByteArray(6).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            val made = mutableListOf<String>()
            try {
                for (i in 1 until parts.size) {
                    part(kind, token, i).also { store.write(it, parts[i]); made += it }
                }
                // The head entry names every other part. Once it lands, the value is there.
                store.write(target(dirs, kind), "$VERSION $token ${parts.size}\n".toByteArray(Charsets.UTF_8) + parts[0])
            } catch (cause: Exception) {
                // Unwind what this write made and hand the reason up. The head
                // still names the older parts, so the old value stays readable.
                made.forEach { runCatching { store.delete(it) } }
                // The head was never replaced, so the older parts are still named and are not
                // deleted below.
                throw cause
            }
        }
        // Only now drop the older parts: the head no longer names them, and a
        // failure above left them in place.
        old?.let { for (i in 1 until it.count) runCatching { store.delete(part(kind, it.written, i)) } }
    }

    /** The first part, and the shape of the value. Null when the entry is missing or not in this format. */
    private fun head(kind: String): Head? {
        val blob = store.read(target(dirs, kind)) ?: return null
        // No newline, or one at index 0, means no header, so the entry is not in this format.
        val line = blob.indexOf('\n'.code.toByte()).takeIf { it > 0 } ?: return null
        val header = String(blob, 0, line, Charsets.UTF_8).split(' ')
        if (header.size != 3 || header[0] != VERSION) return null
        val count = header[2].toIntOrNull() ?: return null
        // A count of 1 means the head alone holds the whole value.
        if (count < 1) return null
        return Head(written = header[1], count = count, first = blob.copyOfRange(line + 1, blob.size))
    }

    private class Head(val written: String, val count: Int, val first: ByteArray)

    /**
     * Parts are numbered from 1, since part 0 lives in the head.
     */
    private fun part(kind: String, written: String, i: Int) = "${target(dirs, kind)}:$written:$i"

    companion object {
        // Below Credentials.MAX_BLOB, leaving room for the head line.
        private const val PART = 2400

        // Marks the format of the head line.
        private const val VERSION = "v1"

        // Names each write's parts afresh, so they never overwrite the parts the
        // current head names.
        private val random = SecureRandom()

        fun target(dirs: DataDir, kind: String) = "galvinix:share-$kind:${SecretStore.folderHash(dirs)}"
    }
}
