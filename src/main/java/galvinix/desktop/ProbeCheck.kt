/*
 * Offers two diagnostic commands that load a JSON snapshot and set its recorded ffprobe results
 * against NativeProbe's own reading of the files under a root. probeCheck walks each audio entry,
 * keeps one Row per file found on disk and one message per differing tag key, and prints all
 * statistics only after the loop. tagDump picks one file, prints both tag maps, then steps through
 * the ID3v2 frame headers in its first bytes. Both functions parse the snapshot on their own and
 * share no state.
 */
package galvinix.desktop

import galvinix.core.model.FileKind
import galvinix.harvest.NativeProbe
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlin.math.abs
import kotlin.math.max
import galvinix.core.model.Snapshot

/**
 * Compares the durations and tags a snapshot recorded from ffprobe with what the
 * native probe reads from the same audio files under [root], and prints a summary
 * per file extension together with the largest differences.
 */
fun probeCheck(
    snapshotFile: Path,
    root: Path,
) {
    // Unknown JSON keys are skipped rather than failing the decode.
    val json = Json { ignoreUnknownKeys = true }
    val snapshot =
        json.decodeFromString(
            Snapshot.serializer(),
            String(Files.readAllBytes(snapshotFile), Charsets.UTF_8),
        )
    val probe = NativeProbe()

    // A null `was` or `now` means that side has no duration; rows with either null are left out of
    // the threshold counts.
    class Row(val path: String, val ext: String, val was: Double?, val now: Double?, val error: String?)

    val rows = ArrayList<Row>()
    var missing = 0
    val keys = listOf("title", "artist", "album", "album_artist", "track", "disc", "date", "genre", "composer", "comment", "publisher", "language")
    val tagDiffs = HashMap<String, MutableList<String>>()
    var tagFiles = 0

    val started = System.nanoTime()
    for (e in snapshot.files) {
        if (e.kind != FileKind.AUDIO) continue
        val file = root.resolve(e.relPath)
        if (!Files.isRegularFile(file)) {
            missing++
            continue
        }
        val info = probe.probe(file)
        // A path without a dot gets the empty extension, so such files are grouped together under
        // ".".
        val ext = e.relPath.substringAfterLast('.', "").lowercase()
        rows.add(Row(e.relPath, ext, e.audio?.durationSec, info.durationSec, info.probeError))

        val before = e.audio?.tags ?: emptyMap()
        tagFiles++
        for (k in keys) {
            // A missing tag and a blank or whitespace-only one compare as equal, so only real text
            // differences are recorded.
            val a = before[k].orEmpty().trim()
            val b = info.tags[k].orEmpty().trim()
            // Only the last 70 characters of each value are kept, and an absent tag prints as
            // null.
            if (a != b) tagDiffs.getOrPut(k) { ArrayList() }.add("${e.relPath}: ffprobe '${before[k]?.takeLast(70)}' / own '${info.tags[k]?.takeLast(70)}'")
        }
    }
    val seconds = (System.nanoTime() - started) / 1_000_000_000.0

    println("probed ${rows.size} files in ${"%.1f".format(seconds)} s; $missing of the snapshot are not under $root")
    val byExt = rows.groupBy { it.ext }.toSortedMap()
    for ((ext, group) in byExt) {
        val over1 = group.count { r -> r.was != null && r.now != null && abs(r.was - r.now) > 1.0 }
        // The 2 % limit is relative to the snapshot duration: was=100.0 and now=102.5 differ by
        // 2.5 > 2.0 and are counted.
        val over2pc = group.count { r -> r.was != null && r.now != null && abs(r.was - r.now) > 0.02 * r.was }
        val errs = group.count { it.error != null }
        val lostLength = group.count { it.now == null && it.was != null }
        println(".$ext: ${group.size} files, $errs errors, $lostLength lost their length, $over1 differ by more than 1 s, $over2pc by more than 2 %")
    }
    rows
        .filter { it.was != null && it.now != null && abs(it.was - it.now) > 0.02 * it.was }
        .forEach { println("   over 2 %: ${it.was} -> ${it.now} ${it.path}") }

    println("-- the 20 largest differences")
    rows
        .filter { it.was != null }
        .sortedByDescending { abs(it.was!! - (it.now ?: 0.0)) }
        .take(20)
        .forEach { println("   ${"%.1f".format(it.was)} -> ${it.now?.let { n -> "%.1f".format(n) } ?: "none"} ${it.error.orEmpty()}  ${it.path}") }

    println("-- tags, of $tagFiles files")
    for (k in keys) {
        val diffs = tagDiffs[k].orEmpty()
        // Samples are taken one per top-level folder.
        val mp3 = diffs.filter { it.substringBefore(": ffprobe").endsWith(".mp3", true) }
        println("   $k: ${mp3.size} MP3 and ${diffs.size - mp3.size} MP4 files differ")
        mp3
            .distinctBy { it.substringBefore('/') }
            .take(8)
            .forEach { println("      $it") }
        diffs
            .filter { !it.substringBefore(": ffprobe").endsWith(".mp3", true) }
            .distinctBy { it.substringBefore('/') }
            .take(3)
            .forEach { println("      $it") }
    }
}

/**
 * Prints the snapshot's (ffprobe) and the native probe's tags of the first audio file
 * whose path contains [part], then walks the ID3v2 frame headers at the start of that file.
 */
fun tagDump(
    snapshotFile: Path,
    root: Path,
    part: String,
) {
    val json = Json { ignoreUnknownKeys = true }
    val snapshot =
        json.decodeFromString(
            Snapshot.serializer(),
            String(Files.readAllBytes(snapshotFile), Charsets.UTF_8),
        )
    // first throws if no audio entry contains part.
    val entry = snapshot.files.first { it.kind == FileKind.AUDIO && it.relPath.contains(part) }
    println(entry.relPath)
    println("ffprobe: ${entry.audio?.tags?.mapValues { it.value.take(40) }}")
    val own = NativeProbe().probe(root.resolve(entry.relPath))
    println("own: ${own.tags.mapValues { it.value.take(40) }}")

    // At most 300 000 bytes are read, so frames beyond that point are not walked.
    val b = Files.newInputStream(root.resolve(entry.relPath)).use { it.readNBytes(300_000) }
    fun u(i: Int) = b[i].toInt() and 0xff
    fun hex(
        from: Int,
        n: Int,
    ): String = (from until minOf(b.size, from + n)).joinToString(" ") { u(it).toString(16).padStart(2, '0') }
    println("header ${hex(0, 10)}")
    // The ID3v2 tag size sits in header bytes 6 to 9 as syncsafe 7-bit groups and excludes the
    // 10-byte header.
    val size = (u(6) shl 21) or (u(7) shl 14) or (u(8) shl 7) or u(9)
    var pos = 10
    // Keeping pos + 10 below the buffer size also keeps the reads of the four size bytes and the
    // frame id inside b.
    while (pos + 10 < minOf(b.size, 10 + size)) {
        val id = String(b, pos, 4, Charsets.ISO_8859_1)
        // A zero byte where a frame id should be marks padding, so the walk stops.
        if (id[0].code == 0) break
        val plain = (u(pos + 4) shl 24) or (u(pos + 5) shl 16) or (u(pos + 6) shl 8) or u(pos + 7)
        val safe = (u(pos + 4) shl 21) or (u(pos + 5) shl 14) or (u(pos + 6) shl 7) or u(pos + 7)
        // The last hex run starts 8 bytes before the frame's end, showing the body's tail and the
        // start of the next frame.
        println("$pos $id plain=$plain syncsafe=$safe flags=${hex(pos + 8, 2)} body=${hex(pos + 10, 16)} … ${hex(pos + 10 + max(0, plain - 8), 12)}")
        // A size of zero, or one that goes negative when the top byte is shifted by 24, would
        // stall or reverse the walk.
        if (plain <= 0) break
        pos += 10 + plain
    }
}
