package galvinix.app.playback

import galvinix.app.data.BookEntity

/**
 * The queue page: whether the series goes on after the queue ([seriesOn]), the queued books, and
 * the series book that plays when the queue is done.
 */
data class QueueView(val seriesOn: Boolean, val rows: List<QueueRow>, val thenSeries: BookEntity?)

/** One queued book; [fraction] is how much of it was heard, 0 to 1. */
data class QueueRow(val key: String, val title: String, val authors: List<String>, val coverUri: String?, val fraction: Float)
