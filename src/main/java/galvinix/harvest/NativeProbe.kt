/*
 * Chooses a reader by content and name: an ftyp box type at offset 4 selects the MP4 path, and an
 * ID3 mark at offset 0 or a .mp3 name selects the MP3 path. Any exception becomes an AudioInfo
 * carrying its message, so probe itself does not throw.
 */
package galvinix.harvest

import galvinix.core.model.Snapshot
import galvinix.core.probe.Id3
import galvinix.core.probe.Mp4
import galvinix.core.probe.MpegFrame
import java.io.IOException
import java.nio.file.Path

/**
 * The program's own audio reader, with no outside program: MP3 (ID3v2, ID3v1, MPEG frames with
 * Xing, Info or VBRI headers) and MP4/M4A/M4B (boxes, iTunes tags, chapters). Tags get the names
 * that ffprobe prints, so that probe-check compares like with like.
 */
class NativeProbe : Prober {
    override fun probe(file: Path): Snapshot.AudioInfo = try {
        FileRandomAccess.open(file.toFile()).use { ra ->
            when {
                ra.length >= 8 && ra.text(4, 4) == "ftyp" -> mp4(Mp4(ra))
                // && binds tighter than ||, so a .mp3 name alone is enough; a file that then has
                // no MPEG frame answers with a probe error from mp3.
                ra.length >= 3 && ra.text(0, 3) == "ID3" || file.fileName.toString().endsWith(".mp3", true) -> mp3(ra)
                else -> Snapshot.AudioInfo(probeError = "unsupported format")
            }
        }
    } catch (e: Exception) {
        Snapshot.AudioInfo(probeError = e.message ?: e.javaClass.simpleName)
    }

    private fun mp3(ra: FileRandomAccess): Snapshot.AudioInfo {
        val id3 = Id3.read(ra)
        val v1 = Id3.v1(ra)
        val first = MpegFrame.first(ra, id3?.end ?: 0) ?: throw IOException("no MPEG audio frame")
        // An ID3v1 tag fills the file's last 128 bytes, so timing is given the end before it as
        // the limit of the audio.
        val (seconds, bitrate) = first.timing(ra, ra.length - if (v1 != null) 128 else 0)
        // ID3v1 only stands in when the file has no ID3v2 tags.
        val tags = id3?.tags().orEmpty().ifEmpty { v1.orEmpty() }
        // hasPicture is compared with true because id3 may be null.
        return Snapshot.AudioInfo(seconds, tags, id3?.chapters().orEmpty(), id3?.hasPicture == true, first.codec, bitrate)
    }

    private fun mp4(mp4: Mp4): Snapshot.AudioInfo {
        val items = mp4.items()
        // The cover flag is set when a covr item is present.
        return Snapshot.AudioInfo(mp4.durationSec, mp4.tags(items), mp4.chapters(), items.any { it.name == "covr" }, mp4.codec, mp4.bitrate)
    }

    companion object {
        /** Raised whenever what the probe reads changes, so that cached probes are read again. */
        const val VERSION = 1
    }
}
