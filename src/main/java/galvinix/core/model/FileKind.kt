/*
 * Classifies library files as audio, image, text or other from the file name alone.
 */
package galvinix.core.model

/** What a file in a library folder is, told by its extension. */
enum class FileKind {
    AUDIO,
    IMAGE,
    TEXT,
    OTHER;

    companion object {
        private val AUDIO_EXT = setOf("mp3", "m4a", "m4b", "mp4", "aac", "flac", "ogg", "oga", "opus", "wav", "aif", "aiff", "wma")
        private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "gif")
        private val TEXT_EXT = setOf("txt", "nfo")

        /** The kind of a file by its name; the extension's case does not matter. */
        fun of(fileName: String): FileKind {
            // Takes the text after the last dot, so "Book.Part1.M4B" gives "m4b" and AUDIO. A name
            // with no dot gives an empty extension and OTHER.
            val ext = fileName.substringAfterLast('.', "").lowercase()
            return when (ext) {
                in AUDIO_EXT -> AUDIO
                in IMAGE_EXT -> IMAGE
                in TEXT_EXT -> TEXT
                else -> OTHER
            }
        }
    }
}
