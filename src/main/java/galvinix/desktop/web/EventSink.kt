package galvinix.desktop.web

/**
 * Target that named events with their data can be sent to.
 */
interface EventSink {
    /**
     * Each implementation decides what a true or false result means.
     */
    fun send(
        event: String,
        data: String,
    ): Boolean

    fun ping(): Boolean
}
