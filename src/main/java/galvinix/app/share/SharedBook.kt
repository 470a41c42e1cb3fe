/*
 * Carries one book between sharer and listener as serializable data: of builds it from the
 * sharer's database rows, and withFiles rebuilds database rows from it on the listener's side.
 * Going out, the cover travels only as a flag, and each file keeps its path, size, duration, start
 * offset, chapters, title and codec. Coming back, the cover becomes the given downloaded uri, with
 * hasCover true exactly when that uri is not null, each file gets the string audio returns for its
 * index, and the file count is the size of the list. Rows made by withFiles always carry mtime 0.
 */
package galvinix.app.share

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import kotlinx.serialization.Serializable

/**
 * A book as a sharer sends it: what a listener shows and plays, with its files in play order.
 * Nothing of the sharer's own folders, choices or notes goes with it.
 */
@Serializable
data class SharedBook(
    val bookKey: String,
    val location: String,
    val locationKind: String,
    val title: String,
    val subtitle: String? = null,
    val authors: String = "",
    val narrators: String = "",
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val description: String? = null,
    val language: String? = null,
    val identified: Boolean = false,
    val confidence: String = "",
    val form: String? = null,
    val durationSec: Double = 0.0,
    val cover: Boolean = false,
    val addedAt: Long = 0,
    val files: List<SharedFile> = emptyList(),
) {
    /** The book on the listener's side: [coverUri] is its downloaded cover, [audio] the link of file n. */
    fun withFiles(coverUri: String?, audio: (Int) -> String): BookWithFiles = BookWithFiles(
        BookEntity(
            bookKey, 0, location, locationKind, title, subtitle, authors, narrators, series, sequence, year,
            description, language, identified, confidence, form, durationSec, files.size,
            hasCover = coverUri != null, coverUri = coverUri, addedAt = addedAt,
        ),
        files.mapIndexed { n, f ->
            AudioFileEntity(
                bookKey, f.relPath, audio(n), n, f.size, f.durationSec, f.startOffsetSec, f.chaptersJson, f.title,
                mtime = 0, codec = f.codec,
            )
        },
    )

    companion object {
        // The files come from orderedFiles, so list index n is play position n: the n that
        // withFiles passes to audio and the n the server's /audio/<key>/<n> asks the source for. A
        // book of three files asks audio for 0, 1 and 2.
        fun of(b: BookWithFiles): SharedBook = with(b.book) {
            SharedBook(
                bookKey, location, locationKind, title, subtitle, authors, narrators, series, sequence, year,
                description, language, identified, confidence, form, durationSec, coverUri != null, addedAt,
                b.orderedFiles.map { SharedFile(it.relPath, it.size, it.durationSec, it.startOffsetSec, it.chaptersJson, it.title, it.codec) },
            )
        }
    }
}

/** One audio file of a shared book. */
@Serializable
data class SharedFile(
    val relPath: String,
    val size: Long,
    val durationSec: Double,
    val startOffsetSec: Double,
    val chaptersJson: String = "[]",
    val title: String? = null,
    val codec: String? = null,
)
