/*
 * Holds the serializable record of a library folder's files that the program reads instead of the
 * disk. Each Entry carries a file's path, kind, size and time, plus AudioInfo for audio and text
 * for small text files. Every field but a path or start has a default, so a snapshot written with
 * fewer fields still decodes.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * What a library folder holds: every file under it, with what probing read from its audio files.
 * The harvest writes it; detection and the scan read it; probe-check reads one recorded from
 * ffprobe in the same shape.
 */
@Serializable
data class Snapshot(val files: List<Entry> = emptyList()) {
    /** One file: its path below the folder, with '/' between names. */
    @Serializable
    data class Entry(
        val relPath: String,
        val kind: FileKind = FileKind.OTHER,
        val size: Long = 0,
        /** Last modified, in ms since the epoch. */
        val mtime: Long = 0,
        /** What probing read, for an audio file. */
        val audio: AudioInfo? = null,
        /** The contents of a small text file. */
        val text: String? = null,
    )

    /** What a probe reads from one audio file. */
    @Serializable
    data class AudioInfo(
        val durationSec: Double? = null,
        /** Tag name (as ffprobe prints it: title, artist, album_artist, track, ...) to value. */
        val tags: Map<String, String> = emptyMap(),
        /** The file's own chapters, in order, timed from the file's start. */
        val chapters: List<Chapter> = emptyList(),
        /** Whether the file carries an embedded picture. */
        val hasCover: Boolean = false,
        /** ffprobe's codec name: mp3, aac, alac, ... */
        val codec: String? = null,
        /** Bits per second. */
        val bitrate: Long? = null,
        /** Why the file could not be read; the other fields are empty then. */
        val probeError: String? = null,
    )

    /**
     * Times are seconds from the file's start. endSec stays null when no end is known, as for the
     * last MP4 chapter of a file without a duration.
     */
    @Serializable
    data class Chapter(
        val startSec: Double,
        val endSec: Double? = null,
        val title: String? = null,
    )
}
