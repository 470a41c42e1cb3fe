package galvinix.app.share

/** What the sharer is doing: where it listens and how many listeners it serves. */
data class ShareState(
    val running: Boolean,
    val host: String,
    val port: Int,
    val listeners: Int,
)
