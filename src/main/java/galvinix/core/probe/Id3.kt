/*
 * Parses the ID3v2 tag at an MP3 file's start, and the ID3v1 tag at its end, into ffprobe-named
 * tags, chapters and cover bytes. read decodes the 10-byte header, undoes whole-tag
 * unsynchronisation before version 2.4, skips any extended header, and hands the body to frames.
 * frames splits it into Id3Frame values with flag bytes and per-frame unsynchronisation removed.
 * tags, chapters and picture then decode those bodies through the shared string and text helpers,
 * and chapters parses each CHAP frame's embedded frames as a nested Id3.
 */
package galvinix.core.probe

import galvinix.core.model.Snapshot
import galvinix.harvest.FileRandomAccess
import galvinix.harvest.be
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/** One ID3v2 frame: its id and its body, with unsynchronisation undone. */
internal class Id3Frame(val id: String, val body: ByteArray)

/**
 * An ID3v2 tag (version 2.2, 2.3 or 2.4) at the start of an MP3 file: its frames read as tags
 * under ffprobe's names, chapters (CHAP) and pictures (APIC, PIC). The companion also reads the
 * ID3v1 tag at a file's end.
 */
internal class Id3(
    private val version: Int,
    private val frames: List<Id3Frame>,
    /** Where the audio after the tag starts. */
    val end: Long,
) {

    fun tags(): Map<String, String> {
        val tags = LinkedHashMap<String, String>()
        for (f in frames) {
            val b = f.body
            if (b.isEmpty()) continue
            // The first body byte is the text encoding: 0 is ISO-8859-1, 1 is UTF-16 ordered by
            // its byte order mark, 2 is UTF-16BE and 3 is UTF-8. Any other value is read as
            // ISO-8859-1.
            val enc = b[0].toInt()
            when {
                // A user text frame is the encoding, a zero-terminated description, then the
                // value. The description itself becomes the key, so a TXXX described "ASIN" stores
                // under "ASIN".
                f.id == "TXXX" || f.id == "TXX" -> string(b, 1, enc).let { (desc, at) -> tags[desc] = text(b, at, enc) }
                // A comment is the encoding, a 3-byte language, then a description and the text.
                // An empty description gives "comment"; the description "notes" gives
                // "comment-notes".
                f.id == "COMM" || f.id == "COM" -> string(b, 4, enc).let { (desc, at) ->
                    tags[if (desc.isEmpty()) "comment" else "comment-$desc"] = text(b, at, enc)
                }
                // Any other text frame maps through KEYS or keeps its raw id, such as TBPM. Frames
                // whose id does not start with T add no tag.
                f.id[0] == 'T' -> {
                    val key = KEYS[f.id] ?: f.id
                    val value = text(b, 1, enc)
                    // A genre value of "(17)" or "17" becomes "Rock"; a genre already given by
                    // name stays as it is.
                    tags[key] = if (key == "genre") genre(value) else value
                }
            }
        }
        return tags.filterValues { it.isNotEmpty() }
    }

    /** The CHAP frames in time order, each titled by its own TIT2. */
    fun chapters(): List<Snapshot.Chapter> =
        frames.filter { it.id == "CHAP" }.map { f ->
            val at = string(f.body, 0, 0).second
            // The CHAP body holds an element id, then 16 bytes of start time, end time and two
            // byte offsets, then embedded frames. Those frames are parsed as a nested tag with
            // unsynchronisation off, and only their title is kept.
            val title = Id3(version, frames(f.body, at + 16, f.body.size, version, false), 0).tags()["title"]
            // Times are big-endian milliseconds: 90000 becomes 90.0 seconds.
            Snapshot.Chapter(f.body.be(at, 4) / 1000.0, f.body.be(at + 4, 4) / 1000.0, title)
        }.sortedBy { it.startSec }

    val hasPicture: Boolean get() = frames.any { it.id == "APIC" || it.id == "PIC" }

    /** The embedded picture's bytes, the front cover (picture type 3) before any other. */
    fun picture(): ByteArray? {
        // APIC is the encoding, a MIME type, a picture type byte, a description, then the image.
        // PIC has a fixed 3-letter format in place of the MIME type, which puts the type byte at
        // index 4.
        val pictures = frames.filter { it.id == "APIC" || it.id == "PIC" }.map { f ->
            val b = f.body
            // APIC names a MIME type ending in a zero byte; PIC gives a 3-letter format.
            val typeAt = if (f.id == "PIC") 4 else string(b, 1, 0).second
            // The description is skipped using the frame's own encoding, so a UTF-16 description
            // ends at a double zero byte and the image starts right after it.
            b[typeAt].toInt() to b.copyOfRange(string(b, typeAt + 1, b[0].toInt()).second, b.size)
        }
        return (pictures.firstOrNull { it.first == 3 } ?: pictures.firstOrNull())?.second
    }

    companion object {
        /** Frame id to ffprobe's tag name; other text frames keep their id. */
        private val KEYS = mapOf(
            "TIT2" to "title", "TT2" to "title", "TPE1" to "artist", "TP1" to "artist",
            "TALB" to "album", "TAL" to "album", "TPE2" to "album_artist", "TP2" to "album_artist",
            "TRCK" to "track", "TRK" to "track", "TPOS" to "disc", "TPA" to "disc",
            "TDRC" to "date", "TDRL" to "date", "TYER" to "date", "TYE" to "date",
            "TCON" to "genre", "TCO" to "genre", "TCOM" to "composer", "TCM" to "composer",
            "TPUB" to "publisher", "TPB" to "publisher", "TLAN" to "language", "TLA" to "language",
            "TCOP" to "copyright", "TCR" to "copyright", "TENC" to "encoded_by", "TEN" to "encoded_by",
            "TSSE" to "encoder", "TSS" to "encoder", "TPE3" to "performer", "TP3" to "performer",
            "TIT1" to "grouping", "TT1" to "grouping",
        )

        /** The ID3v2 tag at the file's start; null when it has none. */
        fun read(ra: FileRandomAccess): Id3? {
            if (ra.length < 10 || ra.text(0, 3) != "ID3") return null
            val head = ra.bytes(0, 10)
            val version = head[3].toInt()
            val flags = head[5].toInt()
            // The size is syncsafe and excludes the 10-byte header. Bytes 00 00 02 01 give 257, so
            // with no footer the audio starts at 267.
            val size = syncsafe(head, 6)
            val end = 10L + size + if (version == 4 && flags and 0x10 != 0) 10 else 0
            // A compressed version 2.2 tag has no defined compression: its frames are not read.
            if (version < 2 || version > 4 || version == 2 && flags and 0x40 != 0) return Id3(version, emptyList(), end)
            var body = ra.bytes(10, minOf(size.toLong(), ra.length - 10).toInt())
            val unsync = flags and 0x80 != 0
            // Before version 2.4 unsynchronisation covers the whole tag; from 2.4 on, each frame.
            if (unsync && version < 4) body = resync(body)
            // Flag 0x40 marks an extended header before the frames. In 2.2 the same bit means
            // compression, so there it is never taken as one. In 2.4 the syncsafe size counts its
            // own 4 bytes.
            val from = when {
                flags and 0x40 == 0 || version == 2 -> 0
                // The 2.3 extended header size is plain and leaves out its own 4 bytes, so a size
                // of 6 puts the frames at 10.
                version == 3 -> 4 + body.be(0, 4).toInt()
                else -> syncsafe(body, 0)
            }
            return Id3(version, frames(body, from, body.size, version, unsync), end)
        }

        /** The frames in [b] from [from] to [to]. */
        private fun frames(b: ByteArray, from: Int, to: Int, version: Int, unsync: Boolean): List<Id3Frame> {
            val out = ArrayList<Id3Frame>()
            // Version 2.2 frames have a 3-byte id and a 3-byte size with no flags. Later versions
            // use a 4-byte id, a 4-byte size and 2 flag bytes.
            val idLength = if (version == 2) 3 else 4
            val head = if (version == 2) 6 else 10
            // Whether a frame may end at p: the tag's end, padding, or the next frame's id.
            fun ends(p: Int) = p == to || p < to && (b[p] == 0.toByte() || p + 4 <= to && isId(b, p, 4))
            var pos = from
            // Reading stops at padding or at any bytes that are not an uppercase-or-digit id, and
            // when fewer bytes than a header remain.
            while (pos + head <= to && isId(b, pos, idLength)) {
                val size = when (version) {
                    2 -> b.be(pos + 3, 3).toInt()
                    3 -> b.be(pos + 4, 4).toInt()
                    // Sizes are syncsafe in 2.4, but some writers put plain ones: the plain size is
                    // taken when only it lands on the next frame.
                    else -> syncsafe(b, pos + 4).let { safe ->
                        val plain = b.be(pos + 4, 4).toInt()
                        // A 200-byte frame written plain has size bytes 00 00 00 C8, which read
                        // syncsafe as 72. If pos+10+72 lands on no frame boundary but pos+10+200
                        // does, 200 is used. Below 128 both readings agree.
                        if (ends(pos + head + safe) || !ends(pos + head + plain)) safe else plain
                    }
                }
                if (size < 0 || pos + head + size > to) break
                val id = String(b, pos, idLength, Charsets.ISO_8859_1)
                val format = if (version == 2) 0 else b[pos + 9].toInt()
                var data = b.copyOfRange(pos + head, pos + head + size)
                pos += head + size
                // Compressed and encrypted frames are left out.
                if (version == 3) {
                    // In 2.3, 0x80 is compression and 0x40 is encryption. 0x20 adds a one-byte
                    // group id in front of the data, which is removed.
                    if (format and 0xC0 != 0) continue
                    if (format and 0x20 != 0) data = data.copyOfRange(1, data.size)
                } else if (version == 4) {
                    // In 2.4, 0x08 is compression and 0x04 is encryption. A group id byte (0x40)
                    // and a 4-byte data length (0x01) are stripped, so a frame with both loses 5
                    // bytes.
                    if (format and 0x0C != 0) continue
                    val skip = (if (format and 0x40 != 0) 1 else 0) + (if (format and 0x01 != 0) 4 else 0)
                    data = data.copyOfRange(minOf(skip, data.size), data.size)
                    if (unsync || format and 0x02 != 0) data = resync(data)
                }
                out += Id3Frame(id, data)
            }
            return out
        }

        /** The ID3v1 tag in the file's last 128 bytes under ffprobe's names; null when it has none. */
        fun v1(ra: FileRandomAccess): Map<String, String>? {
            if (ra.length < 128 || ra.text(ra.length - 128, 3) != "TAG") return null
            val b = ra.bytes(ra.length - 128, 128)
            fun field(at: Int, n: Int) = String(b, at, n, Charsets.ISO_8859_1).substringBefore('\u0000').trim()
            // ID3v1.1 keeps the track number in the comment's last byte, after a zero byte.
            val v11 = b[125] == 0.toByte() && b[126] != 0.toByte()
            val tags = linkedMapOf(
                "title" to field(3, 30), "artist" to field(33, 30), "album" to field(63, 30),
                "date" to field(93, 4), "comment" to field(97, if (v11) 28 else 30),
            )
            if (v11) tags["track"] = (b[126].toInt() and 0xff).toString()
            // A genre number past the list's end, such as 255, adds no genre.
            GENRES.getOrNull(b[127].toInt() and 0xff)?.let { tags["genre"] = it }
            return tags.filterValues { it.isNotEmpty() }
        }

        private fun isId(b: ByteArray, at: Int, n: Int) = (at until at + n).all { b[it].toInt().toChar() in 'A'..'Z' || b[it].toInt().toChar() in '0'..'9' }

        /**
         * Takes the low 7 bits of 4 bytes, most significant first: 00 00 01 7F gives 255.
         */
        private fun syncsafe(b: ByteArray, at: Int) = (0 until 4).fold(0) { v, i -> (v shl 7) or (b[at + i].toInt() and 0x7f) }

        /** [b] with the zero byte that unsynchronisation puts after each 0xFF taken out. */
        private fun resync(b: ByteArray): ByteArray {
            val out = ByteArrayOutputStream(b.size)
            // A zero byte is dropped only right after 0xFF in the input. FF 00 E0 becomes FF E0,
            // while FF 00 00 keeps the second zero.
            for (i in b.indices) if (i == 0 || b[i] != 0.toByte() || b[i - 1] != 0xFF.toByte()) out.write(b[i].toInt())
            return out.toByteArray()
        }

        private fun charset(enc: Int): Charset = when (enc) {
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            3 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }

        /** The zero-terminated string in encoding [enc] from [at], and where what follows it starts. */
        private fun string(b: ByteArray, at: Int, enc: Int): Pair<String, Int> {
            // In the UTF-16 encodings the terminator is two zero bytes on a 2-byte step from at,
            // so a zero high byte inside a character does not end the string.
            val wide = enc == 1 || enc == 2
            val step = if (wide) 2 else 1
            val start = minOf(at, b.size)
            var i = start
            while (i < b.size && !(b[i] == 0.toByte() && (!wide || i + 1 < b.size && b[i + 1] == 0.toByte()))) i += step
            val stop = minOf(i, b.size)
            return String(b, start, stop - start, charset(enc)).replace("\uFEFF", "") to minOf(b.size, stop + step)
        }

        /** The text from [at] to the end; several values (zero-separated in 2.4) are joined with '/'. */
        private fun text(b: ByteArray, at: Int, enc: Int): String =
            String(b, minOf(at, b.size), maxOf(0, b.size - at), charset(enc)).replace("\uFEFF", "")
                .split('\u0000').filter { it.isNotBlank() }.joinToString("/").trim()

        /** A genre given as an ID3v1 number, "(12)" or "12", by its name. */
        private fun genre(v: String): String =
            Regex("""\(?(\d+)\)?""").matchEntire(v)?.let { GENRES.getOrNull(it.groupValues[1].toInt()) } ?: v
    }
}

/** The ID3v1 genres by number, which ID3v2 and MP4 (`gnre`, counted from 1) refer to too. */
internal val GENRES: List<String> = (
    "Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,Hip-Hop,Jazz,Metal,New Age,Oldies,Other,Pop,R&B,Rap,Reggae," +
        "Rock,Techno,Industrial,Alternative,Ska,Death Metal,Pranks,Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal," +
        "Jazz+Funk,Fusion,Trance,Classical,Instrumental,Acid,House,Game,Sound Clip,Gospel,Noise,AlternRock,Bass,Soul," +
        "Punk,Space,Meditative,Instrumental Pop,Instrumental Rock,Ethnic,Gothic,Darkwave,Techno-Industrial,Electronic," +
        "Pop-Folk,Eurodance,Dream,Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap,Pop/Funk,Jungle," +
        "Native American,Cabaret,New Wave,Psychedelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,Acid Punk,Acid Jazz,Polka," +
        "Retro,Musical,Rock & Roll,Hard Rock,Folk,Folk-Rock,National Folk,Swing,Fast Fusion,Bebop,Latin,Revival," +
        "Celtic,Bluegrass,Avantgarde,Gothic Rock,Progressive Rock,Psychedelic Rock,Symphonic Rock,Slow Rock,Big Band," +
        "Chorus,Easy Listening,Acoustic,Humour,Speech,Chanson,Opera,Chamber Music,Sonata,Symphony,Booty Bass,Primus," +
        "Porn Groove,Satire,Slow Jam,Club,Tango,Samba,Folklore,Ballad,Power Ballad,Rhythmic Soul,Freestyle,Duet," +
        "Punk Rock,Drum Solo,A cappella,Euro-House,Dance Hall,Goa,Drum & Bass,Club-House,Hardcore,Terror,Indie," +
        "BritPop,Afro-Punk,Polsk Punk,Beat,Christian Gangsta Rap,Heavy Metal,Black Metal,Crossover," +
        "Contemporary Christian,Christian Rock,Merengue,Salsa,Thrash Metal,Anime,JPop,Synthpop"
    ).split(',')
