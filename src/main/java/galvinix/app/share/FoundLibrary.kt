package galvinix.app.share

/** A library announced on the local network, with the address it is served on. */
data class FoundLibrary(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
)
