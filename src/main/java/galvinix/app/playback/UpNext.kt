package galvinix.app.playback

/**
 * The book that starts after the one that ended: its [title], and whether it came from the queue
 * ([fromQueue]) or continues the series.
 *
 * Smallest version for QueueText; the playback issue completes it.
 */
data class UpNext(val title: String, val fromQueue: Boolean)
