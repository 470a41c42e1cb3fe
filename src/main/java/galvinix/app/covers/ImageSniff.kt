/*
 * Recognises five image formats by their leading signature bytes.
 */
package galvinix.app.covers

/** Tells an image's type from its first bytes, whatever its name or header claims. */
object ImageSniff {
    /** The MIME type of a JPEG, PNG, GIF, WebP or BMP picture; null for anything else. */
    fun type(bytes: ByteArray): String? {
        // The length is checked first, so short input fails to match instead of throwing.
        fun at(i: Int, vararg b: Int) = bytes.size >= i + b.size && b.indices.all { bytes[i + it] == b[it].toByte() }
        fun text(i: Int, s: String) = at(i, *s.map { it.code }.toIntArray())
        return when {
            at(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
            at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
            text(0, "GIF87a") || text(0, "GIF89a") -> "image/gif"
            text(0, "RIFF") && text(8, "WEBP") -> "image/webp"
            // Besides its two-letter start, BMP needs more than 26 bytes, so a short text
            // beginning with BM is not taken for one.
            text(0, "BM") && bytes.size > 26 -> "image/bmp"
            else -> null
        }
    }
}
