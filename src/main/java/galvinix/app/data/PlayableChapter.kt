package galvinix.app.data

/** A chapter in book time. */
data class PlayableChapter(val index: Int, val title: String, val startMs: Long, val durationMs: Long)
