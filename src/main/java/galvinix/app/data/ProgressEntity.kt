package galvinix.app.data

/** One row of table `progress`: where a book was left, with its own speed and equalizer. */
data class ProgressEntity(
    val bookKey: String,
    val positionMs: Long,
    val updatedAt: Long,
    val speed: Float?,
    val finished: Boolean,
    val lastPlayedAt: Long?,
    val speedAt: Long = 0,
    val equalizer: String? = null,
    val equalizerAt: Long = 0,
)
