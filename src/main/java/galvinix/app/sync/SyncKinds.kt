package galvinix.app.sync

/** Which kinds of data the sync folder carries. */
data class SyncKinds(
    val progress: Boolean = true,
    val bookmarks: Boolean = true,
    val statistics: Boolean = true,
    val settings: Boolean = false,
    val notes: Boolean = true,
)
