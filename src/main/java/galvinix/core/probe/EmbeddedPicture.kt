package galvinix.core.probe

import galvinix.harvest.FileRandomAccess

/** The picture that an audio file carries in its tags: ID3v2 APIC/PIC in MP3, `covr` in MP4. */
object EmbeddedPicture {
    /** The picture's bytes, by the file's extension [ext] in any case; null when it has none. */
    fun read(ra: FileRandomAccess, ext: String): ByteArray? = when (ext.lowercase()) {
        "mp3" -> Id3.read(ra)?.picture()
        "m4a", "m4b", "mp4" -> Mp4(ra).items().firstOrNull { it.name == "covr" }?.data
        else -> null
    }
}
