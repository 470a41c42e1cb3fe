package galvinix.app.data

/** One row of table `stops`: a place where listening stopped. */
data class StopEntity(
    val id: Long = 0,
    val bookKey: String,
    val positionMs: Long,
    val chapterIndex: Int,
    val at: Long,
    val deviceId: String,
    val settled: Boolean,
)
