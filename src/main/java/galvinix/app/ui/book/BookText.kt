/*
 * Builds a book page's texts and data: play labels from progress, stop titles and details, the
 * book's location and ordered files, the detail rows, and a candidate's meta line. Each joins only
 * the parts that are present, with " · " or "/", so missing values leave no empty separators.
 */
package galvinix.app.ui.book

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.StopEntity
import galvinix.app.ui.TextSource
import galvinix.app.ui.formatDurationShort
import galvinix.app.ui.formatTime
import galvinix.core.model.Candidate
import java.util.Locale

/** The play button's label and the texts of a book's stops. */
object BookText {
    /**
     * Label from stored progress: no progress or no position yet gives play, a finished book gives
     * play again, and otherwise it resumes at the clock time.
     */
    fun playLabel(progress: ProgressEntity?, t: TextSource): String = when {
        // Position is checked before finished, so a finished book at position 0 shows the plain
        // play label.
        progress == null || progress.positionMs <= 0 -> t.text("book_play")
        progress.finished -> t.text("book_play_again")
        else -> t.text("book_resume", formatTime(progress.positionMs))
    }

    /**
     * Label from a position and a length rather than from a progress row; the end is checked
     * before the start here.
     */
    fun playLabel(positionMs: Long, durationMs: Long, t: TextSource): String = when {
        // The end is reached when the length is known and the position is at or past it; a length
        // of 0 skips this check, so position 5000 with length 0 resumes at 0:05.
        durationMs in 1..positionMs -> t.text("book_play_again")
        positionMs <= 0 -> t.text("book_play")
        else -> t.text("book_resume", formatTime(positionMs))
    }

    /** The chapter a stop is in, and where. */
    fun stopTitle(stop: StopEntity, chapterTitle: String?): String =
        listOfNotNull(chapterTitle?.takeIf(String::isNotBlank), formatTime(stop.positionMs)).joinToString(" · ")

    /** When a stop was made, [withDevice] on which device of [names], and whether it is not settled yet. */
    fun stopDetail(stop: StopEntity, date: String, names: Map<String, String>, t: TextSource, withDevice: Boolean = true): String =
        listOfNotNull(date, names[stop.deviceId]?.takeIf { withDevice }, t.text("book_stop_unsure").takeIf { !stop.settled }).joinToString(" · ")
}

/** Where a book is: its [location] with the library folder's name in front, and its files in play order. */
data class BookSource(val location: String, val files: List<String>, val singleFile: Boolean) {
    companion object {
        /**
         * For example, root "Books" and location "Author/Title" give "Books/Author/Title"; a null
         * root or an empty location drops out. Files sort by their order value, and a book counts
         * as a single file when its location kind is "file" or it has exactly one file.
         */
        fun of(book: BookEntity, files: List<AudioFileEntity>, rootName: String?): BookSource = BookSource(
            listOfNotNull(rootName, book.location.takeIf(String::isNotEmpty)).joinToString("/"),
            files.sortedBy { it.order }.map { it.relPath },
            book.locationKind == "file" || files.size == 1,
        )
    }
}

/** The rows of a book's details: a [key], the text key of its [label], and its [value]; rows without value are left out. */
object BookDetails {
    /**
     * The key names the field, and the label is the text key "book_detail_" followed by that key.
     */
    data class Row(val key: String, val label: String, val value: String)

    /**
     * Lists the detail rows in a fixed order; a row whose value is null or blank, such as authors
     * from an empty list, is dropped.
     */
    fun rows(book: BookEntity, files: List<AudioFileEntity>, rootName: String?, chapterCount: Int, confirmation: ConfirmationEntity?): List<Row> {
        /**
         * File sizes are summed in bytes and shown in decimal megabytes, so a total of 52400000
         * gives "52.4 MB".
         */
        val size = files.sumOf { it.size }
        /**
         * The files row always has text, so it is never dropped. Duration and chapters appear only
         * when positive, and the source comes from the confirmation, otherwise from the first
         * candidate.
         */
        return listOf(
            "subtitle" to book.subtitle,
            "authors" to book.authorList.joinToString(", "),
            "narrators" to book.narratorList.joinToString(", "),
            "series" to book.series?.let { s -> listOfNotNull(s, book.sequence).joinToString(" · ") },
            "year" to book.year,
            "language" to book.language,
            "duration" to formatDurationShort(book.durationSec).takeIf { book.durationSec > 0 },
            "chapters" to chapterCount.takeIf { it > 0 }?.toString(),
            "files" to "${files.size} · " + "%.1f MB".format(Locale.ROOT, size / 1_000_000.0),
            "location" to BookSource.of(book, files, rootName).location,
            // A user's own edits ("custom") and accepted details ("accepted") name no source.
            "source" to (confirmation?.source ?: book.candidates.firstOrNull()?.source)?.takeUnless { it == "custom" || it == "accepted" },
        ).mapNotNull { (key, value) -> value?.takeIf(String::isNotBlank)?.let { Row(key, "book_detail_$key", it) } }
    }
}

/** The line under a candidate's title. */
object CandidateText {
    /** Year, language, narrators and source, those known. */
    fun meta(c: Candidate, t: TextSource): String =
        listOfNotNull(c.year, c.language?.uppercase(Locale.ROOT), c.narrators.joinToString(", "), c.source)
            .filter(String::isNotBlank).joinToString(" · ")
}
