/*
 * Builds the one-line log messages of sharing as plain strings; each function only formats its
 * arguments, and the caller hands the result to its log sink. Lines about an exception carry the
 * exception's simple class name and its message, with a null message left empty and the trailing
 * space trimmed.
 */
package galvinix.app.share

/** The lines sharing writes to its log. They never hold a code or a token. */
object ShareLog {
    fun notAnnounced(e: Exception): String = "not announced on the network: ${e.javaClass.simpleName} ${e.message.orEmpty()}".trim()

    fun notKeptAwake(reason: String): String = "the computer may sleep while sharing: $reason"

    /** [step] is "open", "read" or "resume"; [status] is the sharer's answer, when there was one. */
    fun audioFailed(step: String, status: Int?, cause: Throwable): String =
        "shared audio failed to $step" + (status?.let { " (status $it)" } ?: "") + ": ${cause.javaClass.simpleName} ${cause.message.orEmpty()}".trimEnd()

    fun started(host: String, port: Int): String = "sharing on $host:$port"

    fun stopped(end: ShareEnd): String = "sharing ended: ${end.name.lowercase()}"

    fun notStarted(cause: Throwable): String = "sharing could not start: ${cause.javaClass.simpleName} ${cause.message.orEmpty()}".trim()

    /**
     * A blank device name, such as the empty default of a pairing request, is logged as "a
     * device".
     */
    fun paired(device: String): String = "paired with ${device.ifBlank { "a device" }}"

    /**
     * With locked true the line reads "a wrong code was typed; codes are refused for a while".
     */
    fun wrongCode(locked: Boolean): String = "a wrong code was typed" + if (locked) "; codes are refused for a while" else ""

    /** The listener's side: [library] did not answer, or refused this device. */
    fun unreachable(library: String, cause: Throwable): String =
        "shared library $library: ${cause.javaClass.simpleName} ${cause.message.orEmpty()}".trim()
}
