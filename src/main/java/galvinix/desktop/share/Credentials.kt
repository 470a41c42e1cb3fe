package galvinix.desktop.share

/**
 * A byte store keyed by name, such as the system's credential store; used
 * behind [ShareSecrets].
 */
interface Credentials {
    /**
     * Null when no entry has that name; the caller reads that as no value.
     */
    fun read(target: String): ByteArray?

    fun write(target: String, blob: ByteArray)

    fun delete(target: String)

    companion object {
        /** The largest blob one entry is given. */
        const val MAX_BLOB = 2560
    }
}
