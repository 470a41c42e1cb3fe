/*
 * Reads an MP4, M4A or M4B file's box tree in place through FileRandomAccess. boxes lists the
 * boxes in a byte range, children lists a box's contents, and box walks a path of types down from
 * a parent. Construction reads the top level, finds moov, mvhd and the first sound track, and
 * throws IOException if moov or mvhd is missing; duration, codec and bitrate are computed from
 * those at once. items lists the ilst entries that tags turns into strings, and chapters comes
 * from a chpl box or else the chapter text track.
 */
package galvinix.core.probe

import galvinix.core.model.Snapshot
import galvinix.harvest.FileRandomAccess
import galvinix.harvest.be
import java.io.IOException

/** A box ("atom") of an MP4 file: its type and where its body starts and ends. */
internal class Mp4Box(val type: String, val body: Long, val end: Long)

/** An `ilst` item: its box type (or a freeform item's name), its data type and data. */
internal class Mp4Item(val name: String, val freeform: Boolean, val type: Int, val data: ByteArray)

/**
 * The boxes of an MP4/M4A/M4B file: the duration from `mvhd`, iTunes tags under ffprobe's names,
 * the audio track's codec, and chapters from a Nero `chpl` box or a QuickTime chapter track.
 * Throws [IOException] for a file without `moov` and `mvhd`, or with a box that passes its parent.
 */
internal class Mp4(private val ra: FileRandomAccess) {
    private val top = boxes(0, ra.length, strict = false)
    private val moov = top.firstOrNull { it.type == "moov" } ?: throw IOException("no moov box")
    private val mvhd = box(moov, "mvhd") ?: throw IOException("no mvhd box")
    private val tracks = children(moov).filter { it.type == "trak" }
    /**
     * The handler type sits 8 bytes into hdlr, after version, flags and a pre-defined word. The
     * first track whose handler is "soun" is the audio track.
     */
    private val audio = tracks.firstOrNull { box(it, "mdia", "hdlr")?.let { h -> ra.text(h.body + 8, 4) } == "soun" }

    val durationSec: Double? = seconds(mvhd).takeIf { it > 0 } ?: audio?.let { box(it, "mdia", "mdhd") }?.let(::seconds)

    /** ffprobe's codec name for the audio track's sample entry. */
    val codec: String? = audio?.let { box(it, "mdia", "minf", "stbl", "stsd") }?.let { ra.text(it.body + 12, 4) }
        ?.let { CODECS[it] ?: it.trim().lowercase() }

    /** Bits per second over the media data. */
    val bitrate: Long? = durationSec?.takeIf { it > 0 }?.let { s -> (top.filter { it.type == "mdat" }.sumOf { it.end - it.body } * 8 / s).toLong() }

    /**
     * Each ilst child is one item, and only its first data box is read. Freeform ---- items also
     * need a name box, and an item lacking what it needs is skipped.
     */
    fun items(): List<Mp4Item> {
        val ilst = box(moov, "udta", "meta", "ilst") ?: return emptyList()
        return children(ilst).mapNotNull { item ->
            val parts = children(item)
            val data = parts.firstOrNull { it.type == "data" } ?: return@mapNotNull null
            val name = if (item.type != "----") item.type else parts.firstOrNull { it.type == "name" }
                ?.let { String(ra.bytes(it.body + 4, (it.end - it.body - 4).toInt()), Charsets.UTF_8) } ?: return@mapNotNull null
            // The data box starts with a word whose low 24 bits give the data type, then 4 locale
            // bytes, so the value begins 8 bytes in.
            Mp4Item(name, item.type == "----", (ra.u32(data.body) and 0xffffff).toInt(), ra.bytes(data.body + 8, (data.end - data.body - 8).toInt()))
        }
    }

    fun tags(items: List<Mp4Item>): Map<String, String> {
        val tags = LinkedHashMap<String, String>()
        for (item in items) {
            val key = KEYS[item.name] ?: item.name.takeIf { item.freeform } ?: continue
            val d = item.data
            val value = when {
                // Track and disc: two reserved bytes, the number, then the count.
                item.name == "trkn" || item.name == "disk" -> if (d.size < 6) null else d.be(2, 2).let { n ->
                    d.be(4, 2).let { of -> if (of > 0) "$n/$of" else "$n" }
                }
                // gnre stores the ID3v1 number plus one, so 18 gives GENRES[17], "Rock". A 0 or a
                // number past the list gives no genre.
                item.name == "gnre" -> if (d.size < 2) null else GENRES.getOrNull(d.be(0, 2).toInt() - 1)
                item.type == 1 -> String(d, Charsets.UTF_8)
                item.type == 2 -> String(d, Charsets.UTF_16BE)
                else -> null
            }
            // Empty values are skipped. A later item with the same key replaces an earlier one, so
            // of gnre and the text genre item, whichever comes last wins.
            if (!value.isNullOrEmpty()) tags[key] = value
        }
        return tags
    }

    /** Each chapter ends where the next starts; the last at the file's end. */
    fun chapters(): List<Snapshot.Chapter> {
        val starts = nero() ?: chapterTrack() ?: return emptyList()
        // Starts of 0, 30 and 60 s in a 90 s file give the spans 0 to 30, 30 to 60 and 60 to 90.
        // With no known duration, the last end stays null.
        return starts.mapIndexed { i, (start, title) -> Snapshot.Chapter(start, starts.getOrNull(i + 1)?.first ?: durationSec, title) }
    }

    /** Chapters from `udta/chpl`: a count, then per chapter a start in 100 ns, a length and a title. */
    private fun nero(): List<Pair<Double, String>>? {
        val chpl = box(moov, "udta", "chpl") ?: return null
        // A version byte of 0 leaves 4 bytes of version and flags before the count; any other
        // version has 4 more.
        var p = chpl.body + if (ra.u8(chpl.body) != 0) 8 else 4
        val n = ra.u8(p++)
        return List(n) {
            // Each entry is an 8-byte start in 100 ns units, a 1-byte title length and the title:
            // a start of 600,000,000 is 60.0 seconds. The one-byte count caps the list at 255.
            val length = ra.u8(p + 8)
            (ra.u64(p) / 1e7 to String(ra.bytes(p + 9, length), Charsets.UTF_8)).also { p += 9 + length }
        }
    }

    /**
     * Chapters from the text track that the audio track names in `tref/chap`: each sample is a
     * title (a 2-byte length, then the text) timed by `stts` and placed by `stsz`, `stsc` and
     * `stco` or `co64`.
     */
    private fun chapterTrack(): List<Pair<Double, String>>? {
        val id = audio?.let { box(it, "tref", "chap") }?.let { ra.u32(it.body) } ?: return null
        // tkhd keeps the track id after version, flags, creation time and modification time, so it
        // sits at byte 12 in version 0 and at byte 20 in version 1.
        val trak = tracks.firstOrNull { t -> box(t, "tkhd")?.let { ra.u32(it.body + if (ra.u8(it.body) == 1) 20 else 12) } == id } ?: return null
        val scale = box(trak, "mdia", "mdhd")?.let { timing(it).first } ?: return null
        val stbl = box(trak, "mdia", "minf", "stbl") ?: return null
        val stts = box(stbl, "stts") ?: return null
        val stsz = box(stbl, "stsz") ?: return null
        val stsc = box(stbl, "stsc") ?: return null
        val wide = box(stbl, "co64")
        val stco = wide ?: box(stbl, "stco") ?: return null
        val starts = ArrayList<Long>()
        var t = 0L
        // stts runs turn into each sample's start. Runs of (2 samples, 30000) and (1, 15000) at
        // timescale 1000 give starts of 0, 30 and 60 seconds.
        for (e in 0 until ra.u32(stts.body + 4)) {
            val delta = ra.u32(stts.body + 12 + 8 * e)
            repeat(ra.u32(stts.body + 8 + 8 * e).toInt()) { starts += t; t += delta }
        }
        val fixed = ra.u32(stsz.body + 4)
        val sizes = List(ra.u32(stsz.body + 8).toInt()) { if (fixed != 0L) fixed else ra.u32(stsz.body + 12 + 4L * it) }
        // Each stsc entry is 12 bytes: first chunk, samples per chunk and a description index that
        // is not used.
        val runs = List(ra.u32(stsc.body + 4).toInt()) { ra.u32(stsc.body + 8 + 12L * it) to ra.u32(stsc.body + 12 + 12L * it) }
        val out = ArrayList<Pair<Double, String>>()
        for (c in 0 until ra.u32(stco.body + 4).toInt()) {
            var at = if (wide != null) ra.u64(stco.body + 8 + 8L * c) else ra.u32(stco.body + 8 + 4L * c)
            // stsc runs name their first chunk, counted from 1.
            val perChunk = runs.lastOrNull { it.first <= c + 1 }?.second ?: 0
            repeat(perChunk.toInt()) {
                val s = out.size
                if (s < sizes.size && s < starts.size) {
                    out += starts[s].toDouble() / scale to sampleText(at)
                    at += sizes[s]
                }
            }
        }
        return out
    }

    private fun sampleText(at: Long): String {
        val b = ra.bytes(at + 2, ra.u16(at))
        val utf16 = b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte()
        return String(b, if (utf16) Charsets.UTF_16 else Charsets.UTF_8)
    }

    /** Timescale and duration of an `mvhd` or `mdhd` box, whose version 1 has 64-bit times. */
    private fun timing(b: Mp4Box): Pair<Long, Long> =
        if (ra.u8(b.body) == 1) ra.u32(b.body + 20) to ra.u64(b.body + 24) else ra.u32(b.body + 12) to ra.u32(b.body + 16)

    /**
     * A timescale of 44100 with a duration of 441000 gives 10.0 seconds; a timescale of 0 gives
     * 0.0.
     */
    private fun seconds(b: Mp4Box): Double = timing(b).let { (scale, d) -> if (scale > 0) d.toDouble() / scale else 0.0 }

    /**
     * The boxes from [from] to [to]. A box that passes [to] is a damaged file, except at the top,
     * where a cut-off last box (usually `mdat`) is read as far as it goes.
     */
    private fun boxes(from: Long, to: Long, strict: Boolean = true): List<Mp4Box> {
        val out = ArrayList<Mp4Box>()
        var pos = from
        while (pos + 8 <= to) {
            val type = ra.text(pos + 4, 4)
            // A size of 1 means a 64-bit size follows the type, making a 16-byte header. A size of
            // 0 means the box runs to the end of the range.
            val (head, size) = when (val s = ra.u32(pos)) {
                1L -> 16 to ra.u64(pos + 8)
                0L -> 8 to to - pos
                else -> 8 to s
            }
            // A size below its header would never advance pos, so it is rejected. Outside the top
            // level, a box that passes its parent is rejected too.
            if (size < head || strict && pos + size > to) throw IOException("damaged MP4: box '$type' at $pos")
            out += Mp4Box(type, pos + head, minOf(pos + size, to))
            pos += size
        }
        return out
    }

    /** A box's children; a `meta` box is a full box, except in files that write it QuickTime's way. */
    private fun children(b: Mp4Box) = boxes(if (b.type == "meta" && ra.text(b.body + 4, 4) != "hdlr") b.body + 4 else b.body, b.end)

    private fun box(parent: Mp4Box, vararg path: String): Mp4Box? =
        path.fold<String, Mp4Box?>(parent) { b, type -> b?.let { children(it).firstOrNull { c -> c.type == type } } }

    companion object {
        /** `ilst` item to ffprobe's tag name; freeform (`----`) items keep their own name. */
        private val KEYS = mapOf(
            "\u00A9nam" to "title", "\u00A9ART" to "artist", "aART" to "album_artist", "\u00A9alb" to "album",
            "\u00A9day" to "date", "\u00A9gen" to "genre", "gnre" to "genre", "\u00A9wrt" to "composer",
            "\u00A9cmt" to "comment", "desc" to "description", "ldes" to "synopsis", "trkn" to "track",
            "disk" to "disc", "\u00A9too" to "encoder", "cprt" to "copyright", "\u00A9cpy" to "copyright",
            "\u00A9grp" to "grouping", "\u00A9lyr" to "lyrics",
        )
        private val CODECS = mapOf("mp4a" to "aac", "alac" to "alac", ".mp3" to "mp3", "ac-3" to "ac3", "ec-3" to "eac3", "Opus" to "opus", "fLaC" to "flac")
    }
}
