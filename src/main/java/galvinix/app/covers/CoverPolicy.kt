/*
 * Holds the small types that decide whether cover work runs and what the page shows of it: an
 * image's address and source, the stored download setting, the warning key for blocked downloads
 * and a snapshot of one queued job. A stored setting becomes ALWAYS for any name other than
 * NEVER's exact name, so an unknown name turns downloads on.
 */
package galvinix.app.covers

/** What the program knows of a cover before it has the picture. */
object CoverPolicy {
    /** A picture at [url], found at [source] (a catalogue or a host name). */
    data class Image(val url: String, val source: String?)
}

/** Whether pictures (and, by the same setting's values, descriptions and ratings) are downloaded on their own. */
enum class CoverDownload {
    ALWAYS,
    NEVER,
    ;

    companion object {
        /** The stored setting: [NEVER] only by that exact name, [ALWAYS] for anything else. */
        fun fromName(name: String): CoverDownload = if (name == NEVER.name) NEVER else ALWAYS
    }
}

/** Why automatic downloads would not run. */
object DownloadGate {
    /** A text key telling why downloads in [mode] would not run now, [online] and [allowed] to use the network; null when they would. */
    fun warning(mode: CoverDownload, online: Boolean, allowed: Boolean): String? = when {
        // NEVER is checked first, so with downloads switched off the warning names the setting
        // even when the device is offline.
        mode == CoverDownload.NEVER -> "cover_download_never"
        // Either flag being false gives this same key; null comes only with ALWAYS and both flags
        // true.
        !online || !allowed -> "book_find_covers_offline"
        else -> null
    }
}

/** A queued cover job as the page sees it: whether it still runs, its [images] (as [CoverQueue.imageTag]s) and how many are [done]. */
data class WorkSnapshot(val active: Boolean, val images: Set<String>, val done: Int)
