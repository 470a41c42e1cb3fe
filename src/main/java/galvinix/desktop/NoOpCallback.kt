package galvinix.desktop

/**
 * Suspend callback that does nothing.
 */
internal class NoOpCallback {
    /**
     * Empty body, for callers that need a suspend callback returning at once.
     */
    suspend operator fun invoke() {
    }
}
