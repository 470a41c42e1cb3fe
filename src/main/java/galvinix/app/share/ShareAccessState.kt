package galvinix.app.share

/** The code a new listener types, and the tokens handed to the listeners that typed it. */
data class ShareAccessState(
    val code: String,
    val tokens: Set<String>,
)
