package galvinix.app.share

/** The lines sharing writes to its log. They never hold a code or a token. */
object ShareLog {
    fun notAnnounced(e: Exception): String = "not announced on the network: ${e.javaClass.simpleName} ${e.message.orEmpty()}".trim()

    fun notKeptAwake(reason: String): String = "the computer may sleep while sharing: $reason"

    /** [step] is "open", "read" or "resume"; [status] is the sharer's answer, when there was one. */
    fun audioFailed(step: String, status: Int?, cause: Throwable): String =
        "shared audio failed to $step" + (status?.let { " (status $it)" } ?: "") + ": ${cause.javaClass.simpleName} ${cause.message.orEmpty()}".trimEnd()
}
