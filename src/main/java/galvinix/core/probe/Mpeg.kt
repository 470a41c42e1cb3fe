/*
 * Locates the first MPEG audio frame in a file and derives the audio's duration and bitrate from
 * it. first scans up to 256 KiB for a header that passes valid and whose frame length lands on
 * another valid header. The constructor decodes that header's bit fields into layer, bitrate,
 * sample rate and frame length. timing then uses the frame count of a Xing, Info or VBRI header in
 * that frame when one is there, else the frame's constant bitrate.
 */
package galvinix.core.probe

import galvinix.harvest.FileRandomAccess
import galvinix.harvest.be

/** An MPEG audio frame (MPEG 1, 2 or 2.5, layer I, II or III) at [pos], read from its header [h]. */
internal class MpegFrame(val pos: Long, h: Int) {
    private val mpeg1 = (h shr 19) and 3 == 3
    val layer = 4 - ((h shr 17) and 3)
    /** Bits per second. */
    val bitrate = BITRATES[if (mpeg1) layer - 1 else if (layer == 1) 3 else 4][(h shr 12) and 15] * 1000
    /**
     * MPEG 2 halves the rate and MPEG 2.5 quarters it, so index 0 gives 44100, 22050 or 11025 Hz.
     */
    val sampleRate = RATES[(h shr 10) and 3] shr when ((h shr 19) and 3) { 3 -> 0; 2 -> 1; else -> 2 }
    val samples = if (layer == 1) 384 else if (layer == 2 || mpeg1) 1152 else 576
    val length = if (layer == 1) (12 * bitrate / sampleRate + ((h shr 9) and 1)) * 4 else samples / 8 * bitrate / sampleRate + ((h shr 9) and 1)
    /** ffprobe's codec name: mp1, mp2 or mp3. */
    val codec = "mp$layer"
    /** Where a Xing or Info header starts: after the header and the side information. */
    private val sideInfoEnd = pos + 4 + if (mpeg1) (if ((h shr 6) and 3 == 3) 17 else 32) else (if ((h shr 6) and 3 == 3) 9 else 17)

    /**
     * Duration in seconds and bits per second of the audio from this frame to [audioEnd]: by the
     * frame count of a Xing, Info or VBRI header in this frame, else at this frame's constant bitrate.
     */
    fun timing(ra: FileRandomAccess, audioEnd: Long): Pair<Double, Long> {
        var frames = 0L
        var bytes = audioEnd - pos
        if (sideInfoEnd + 16 <= ra.length && ra.text(sideInfoEnd, 4).let { it == "Xing" || it == "Info" }) {
            val flags = ra.u32(sideInfoEnd + 4)
            if (flags and 1 != 0L) frames = ra.u32(sideInfoEnd + 8)
            // The byte count sits after the frame count when flag bit 0 is set, else in the frame
            // count's place.
            if (flags and 2 != 0L) bytes = ra.u32(sideInfoEnd + if (flags and 1 != 0L) 12 else 8)
        } else if (pos + 54 <= ra.length && ra.text(pos + 36, 4) == "VBRI") {
            bytes = ra.u32(pos + 46)
            frames = ra.u32(pos + 50)
        }
        if (frames <= 0) return bytes * 8.0 / bitrate to bitrate.toLong()
        // Example: 1000 frames of 1152 samples at 44100 Hz last 26.12 s; with 418,000 bytes that
        // is about 128,000 bit/s.
        val seconds = frames * samples.toDouble() / sampleRate
        return seconds to (bytes * 8 / seconds).toLong()
    }

    companion object {
        private val RATES = intArrayOf(44100, 48000, 32000)
        private val BITRATES = arrayOf(
            intArrayOf(0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448),
            intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),
            intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),
            intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),
        )

        /** How far after [from] the first frame is looked for. */
        private const val SEARCH = 256 * 1024

        private fun valid(h: Int) = h ushr 21 == 0x7FF && (h shr 19) and 3 != 1 && (h shr 17) and 3 != 0 &&
            (h shr 12) and 15 in 1..14 && (h shr 10) and 3 != 3

        /**
         * The first frame at or after [from] whose header is followed by another header where the
         * frame ends (or by the end of the search), so that a stray sync word is not taken.
         */
        fun first(ra: FileRandomAccess, from: Long): MpegFrame? {
            val b = ra.bytes(from, minOf(ra.length - from, SEARCH.toLong()).toInt())
            for (i in 0..b.size - 4) {
                val h = b.be(i, 4).toInt()
                if (!valid(h)) continue
                val frame = MpegFrame(from + i, h)
                val next = i + frame.length
                // A frame reaching past the buffer is taken without its follower being checked.
                if (next + 4 > b.size || valid(b.be(next, 4).toInt())) return frame
            }
            return null
        }
    }
}
