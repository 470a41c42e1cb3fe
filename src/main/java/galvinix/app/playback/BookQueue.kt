/*
 * Works out what plays next and shapes the queue. next checks the queue first, then the ending
 * book's series. view builds rows with progress fractions plus the series follow-up. place,
 * waiting and arrange work on one library's part of the shared queue and keep other libraries'
 * entries.
 */
package galvinix.app.playback

import galvinix.app.data.BookEntity
import galvinix.app.data.ProgressEntity

/**
 * The user's "play next" list (PlaybackPrefs.bookQueue, book keys of any library in order) and
 * what plays after a book ends.
 */
object BookQueue {
    /**
     * Matches the first number in a sequence, with an optional decimal part, so "Book 2.5" gives
     * 2.5.
     */
    private val NUMBER = Regex("\\d+(\\.\\d+)?")

    /**
     * The first queued book of [books] that is not [ending] and not finished; else, when [onEnd],
     * the next unfinished book of the ending one's series, or an earlier one of it that was begun.
     */
    fun next(
        active: List<String>,
        ending: String,
        books: List<BookEntity>,
        finished: Set<String>,
        started: Set<String>,
        onEnd: Boolean,
    ): BookEntity? {
        val byKey = books.associateBy { it.bookKey }
        // Queue keys missing from books are skipped, as are the ending book and finished books.
        active.firstNotNullOfOrNull { key -> byKey[key]?.takeIf { key != ending && key !in finished } }
            ?.let { return it }
        if (!onEnd) return null
        val end = byKey[ending] ?: return null
        // An ending book with no number in its sequence gets no series follow-up.
        val at = number(end) ?: return null
        val series = seriesOf(end, books).filter { it.bookKey != ending && it.bookKey !in finished }
        // Example: ending book 2 of a series with 1, 3 and 4 unfinished gives 3. Ending book 4
        // with only 1 and 3 left, both begun, gives 1, the lowest begun book. The !! is safe from
        // failing because seriesOf keeps only numbered books.
        return series.filter { number(it)!! > at }.minByOrNull { number(it)!! }
            ?: series.filter { it.bookKey in started }.minByOrNull { number(it)!! }
    }

    /** Books begun and not finished. */
    fun startedKeys(progress: List<ProgressEntity>): Set<String> =
        progress.filter { it.positionMs > 0 && !it.finished }.map { it.bookKey }.toSet()

    fun view(
        prefs: PlaybackPrefs,
        books: List<BookEntity>,
        progress: List<ProgressEntity>,
        read: Set<String>,
        current: BookEntity?,
    ): QueueView {
        val byKey = books.associateBy { it.bookKey }
        val at = progress.associateBy { it.bookKey }
        val rows = prefs.bookQueue.distinct().mapNotNull { byKey[it] }.map {
            val heard = at[it.bookKey]?.positionMs ?: 0L
            // durationSec is in seconds and positionMs in milliseconds, so 1800000 ms of a 3600 s
            // book gives 0.5, clamped to the range 0..1.
            val fraction = if (it.durationSec > 0) (heard / (it.durationSec * 1000)).toFloat().coerceIn(0f, 1f) else 0f
            QueueRow(it.bookKey, it.title, it.authorList, it.coverUri, fraction)
        }
        // The series follow-up passes an empty queue so that only the series rule applies, and
        // read keys count as finished.
        val then = current?.takeIf { prefs.queueSeries }?.let { cur ->
            next(emptyList(), cur.bookKey, books, read, startedKeys(progress), true)
        }
        return QueueView(prefs.queueSeries, rows, then)
    }

    /** 1-based place of [key] among the queued books of the library; null when not queued. */
    fun place(queue: List<String>, key: String, inLibrary: Set<String>): Int? =
        queue.filter { it in inLibrary }.distinct().indexOf(key).takeIf { it >= 0 }?.plus(1)

    fun waiting(queue: List<String>, inLibrary: Set<String>): Int = queue.filter { it in inLibrary }.distinct().size

    /**
     * The library's part of the queue in the order of [keys], with [putBack] back at its old place
     * if it is missing; other libraries' entries follow in their old order.
     */
    fun arrange(queue: List<String>, keys: List<String>, inLibrary: Set<String>, putBack: String?): List<String> {
        val mine = keys.filter { it in inLibrary }.distinct().toMutableList()
        if (putBack != null && putBack !in mine) {
            // Example: queue [a, x, b], library {a, b}, keys [b] and putBack a. The old index is
            // 0, so mine becomes [a, b], and x follows.
            val old = queue.filter { it in inLibrary }.indexOf(putBack)
            mine.add(if (old < 0) mine.size else old.coerceAtMost(mine.size), putBack)
        }
        return mine + queue.filter { it !in inLibrary }
    }

    fun add(queue: List<String>, key: String): List<String> = if (key in queue) queue else queue + key

    private fun seriesOf(book: BookEntity, books: List<BookEntity>): List<BookEntity> {
        val name = book.series?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
        // Series names are compared trimmed and ignoring case.
        return books.filter { it.series?.trim().equals(name, ignoreCase = true) && number(it) != null }
    }

    private fun number(book: BookEntity): Double? =
        book.sequence?.let { NUMBER.find(it)?.value?.toDoubleOrNull() }
}
