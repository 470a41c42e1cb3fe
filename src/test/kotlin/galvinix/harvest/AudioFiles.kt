/*
 * Builds small audio files in memory for the probe tests. bytes joins byte arrays, strings and
 * single ints into one array, and every other helper is built on it: big-endian u16 and u32,
 * syncsafe sizes and ID3v2.4 frames for the MP3 builders, and size-prefixed boxes for the M4B.
 * Sizes are computed from the parts they wrap, so changing a part keeps the sizes right. The one
 * hand-made offset, titlesAt in m4b, depends on the sizes of ftyp and the mdat audio.
 */
package galvinix.harvest

import java.io.ByteArrayOutputStream

/** Small audio files built byte by byte, as the probe tests read them. */
object AudioFiles {
    val PICTURE = ByteArray(200) { 0xAB.toByte() }

    /**
     * An Int writes only its low eight bits, so callers mask larger values. A String writes one
     * ISO-8859-1 byte per character, so "Ä" stays one byte. Any other type fails.
     */
    fun bytes(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        for (p in parts) when (p) {
            is ByteArray -> write(p)
            is String -> write(p.toByteArray(Charsets.ISO_8859_1))
            is Int -> write(p)
            else -> error("part $p")
        }
    }.toByteArray()

    fun u16(v: Int) = bytes(v shr 8 and 0xff, v and 0xff)
    fun u32(v: Long) = bytes((v shr 24).toInt() and 0xff, (v shr 16).toInt() and 0xff, (v shr 8).toInt() and 0xff, v.toInt() and 0xff)
    /**
     * Syncsafe keeps 7 bits per byte with the top bit clear; for example, 300 is written as 0, 0,
     * 2, 44.
     */
    private fun safe(v: Int) = bytes(v shr 21 and 0x7f, v shr 14 and 0x7f, v shr 7 and 0x7f, v and 0x7f)

    /** An ID3v2.4 frame; [plain] writes its size the way some writers wrongly do. */
    private fun frame(id: String, body: ByteArray, plain: Boolean = false) = bytes(id, if (plain) u32(body.size.toLong()) else safe(body.size), 0, 0, body)
    /**
     * The leading 3 marks the text as UTF-8, and toByteArray encodes it as UTF-8 by default.
     */
    private fun utf8(id: String, text: String) = frame(id, bytes(3, text.toByteArray()))
    private fun chap(id: String, from: Long, to: Long, title: String) =
        frame("CHAP", bytes(id, 0, u32(from), u32(to), u32(-1L), u32(-1L), utf8("TIT2", title)))

    /** 128 kbit/s MPEG-1 layer III frames at 44.1 kHz, each 417 bytes; the first may hold a Xing header. */
    private fun frames(n: Int, xingFrames: Long? = null) = bytes(*Array(n) { i ->
        val body = ByteArray(413)
        // Puts "Xing" 32 bytes into the first body, followed by the frame count and a byte count
        // of frames times 417 (417000 for 1000).
        if (i == 0 && xingFrames != null) bytes(ByteArray(32), "Xing", u32(3), u32(xingFrames), u32(xingFrames * 417)).copyInto(body)
        // Four header bytes plus the 413-byte body make each frame 417 bytes.
        bytes(0xFF, 0xFB, 0x90, 0x00, body)
    })

    /** An MP3 with an ID3v2.4 tag (UTF-16 artist, genre by number, TXXX, COMM, two CHAP, APIC) and a Xing header of 1000 frames. */
    fun mp3Xing(): ByteArray {
        val frames = bytes(
            utf8("TIT2", "The Title"),
            frame("TPE1", bytes(1, 0xFF, 0xFE, "Ä\u0000n\u0000".toByteArray(Charsets.ISO_8859_1))),
            utf8("TCON", "(101)"),
            frame("TXXX", bytes(3, "narrator", 0, "Reader")),
            frame("COMM", bytes(3, "eng", 0, "A comment")),
            chap("c1", 0, 12_000, "Opening"),
            chap("c2", 12_000, 26_122, "Closing"),
            // Written last with a plain size: the syncsafe reading would land inside the picture.
            frame("APIC", bytes(0, "image/jpeg", 0, 3, 0, PICTURE), plain = true),
        )
        // "ID3", version 4.0, zero flags, then a syncsafe size that covers the frames plus 20
        // bytes of zero padding, followed by three audio frames.
        return bytes("ID3", 4, 0, 0, safe(frames.size + 20), frames, ByteArray(20), frames(3, xingFrames = 1000))
    }

    /** An MP3 of ten constant-bitrate frames and an ID3v1.1 tag, with no ID3v2 tag. */
    fun mp3Cbr(): ByteArray {
        fun field(s: String, n: Int) = s.toByteArray(Charsets.ISO_8859_1).copyOf(n)
        // The tag is 128 bytes: "TAG" (3), three 30-byte fields, a 4-byte year, a 28-byte comment,
        // a zero byte, the track number 7, and a genre byte.
        return bytes(frames(10), "TAG", field("Old Title", 30), field("Old Artist", 30), field("", 30), "1999", field("", 28), 0, 7, 101)
    }

    /**
     * The size counts the box itself: 4 bytes of size, 4 of type, then the content.
     */
    fun box(type: String, vararg parts: Any): ByteArray = bytes(*parts).let { bytes(u32(it.size + 8L), type, it) }
    /**
     * A full box puts four zero bytes of version and flags before its content.
     */
    private fun full(type: String, vararg parts: Any) = box(type, ByteArray(4), *parts)
    /**
     * A data box holds the type number, four zero bytes, and then the value.
     */
    private fun item(type: String, dataType: Int, data: Any) = box(type, box("data", u32(dataType.toLong()), ByteArray(4), data))

    /**
     * An hour-long M4B: mdat first (audio, then two chapter titles), then moov with iTunes tags,
     * a cover, and chapters at 0 and 1800 s in a chapter text track, or [nero] in a `chpl` box.
     */
    fun m4b(nero: Boolean = false): ByteArray {
        val ftyp = box("ftyp", "M4B ", u32(0), "M4B mp42isom")
        // Each title is prefixed with its length as u16, so each "Part" title takes 2 + 8 = 10
        // bytes, matching the two sample sizes of 10 in stsz.
        val titles = listOf("Part One", "Part Two").map { bytes(u16(it.length), it) }
        val mdat = box("mdat", ByteArray(1000), *titles.toTypedArray())
        // ftyp is 8 + 4 + 4 + 12 = 28 bytes, so the titles start at 28 + 8 + 1000 = 1036, the
        // offset that stco records.
        val titlesAt = ftyp.size + 8L + 1000
        fun stbl(vararg parts: Any) = box("minf", box("stbl", *parts))
        // Unless nero, tref/chap links the audio track to track 2, the text track; the audio
        // mdhd's 44100 × 3600 samples at 44100 per second make one hour.
        val audio = box("trak", full("tkhd", u32(0), u32(0), u32(1)),
            if (nero) ByteArray(0) else box("tref", box("chap", u32(2))),
            box("mdia", full("mdhd", u32(0), u32(0), u32(44100), u32(44100L * 3600)), full("hdlr", u32(0), "soun"),
                stbl(full("stsd", u32(1), box("mp4a", ByteArray(28))))))
        val text = box("trak", full("tkhd", u32(0), u32(0), u32(2)),
            box("mdia", full("mdhd", u32(0), u32(0), u32(1000), u32(3_600_000)), full("hdlr", u32(0), "text"),
                stbl(full("stts", u32(1), u32(2), u32(1_800_000)), full("stsz", u32(0), u32(2), u32(10), u32(10)),
                    full("stsc", u32(1), u32(1), u32(2), u32(1)), full("stco", u32(1), u32(titlesAt)))))
        // ushr moves the high half down without sign fill, and u32 keeps only the low 32 bits of
        // each half.
        fun u64(v: Long) = bytes(u32(v ushr 32), u32(v))
        // A count of 2, then each chapter's start as u64 and its title with a one-byte length of
        // 8. 18,000,000,000 marks 1800 s when a second is ten million units.
        val chpl = full("chpl", 2, u64(0), 8, "Part One", u64(18_000_000_000L), 8, "Part Two")
        val ilst = box("ilst",
            item("\u00A9nam", 1, "Book Title"), item("\u00A9ART", 1, "An Author"), item("trkn", 0, bytes(u32(1), u32(2L shl 16))),
            item("gnre", 0, u16(102)), item("covr", 13, PICTURE),
            box("----", full("mean", "com.apple.iTunes"), full("name", "ASIN"), box("data", u32(1), ByteArray(4), "B00TEST")))
        // The meta box carries a hdlr naming "mdir" ahead of ilst; the chpl box is added only for
        // nero.
        val udta = box("udta", full("meta", box("hdlr", ByteArray(8), "mdir", ByteArray(12)), ilst), if (nero) chpl else ByteArray(0))
        // mvhd's 3,600,000 at a timescale of 1000 is 3600 s, the same hour as both tracks.
        val moov = box("moov", full("mvhd", u32(0), u32(0), u32(1000), u32(3_600_000)), audio, text, udta)
        // mdat comes before moov, so titlesAt only has to count ftyp and the mdat bytes ahead of
        // the titles.
        return bytes(ftyp, mdat, moov)
    }
}
