package galvinix.desktop

/**
 * System clock used when building a sync report.
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock epoch milliseconds; values can jump when the system clock is adjusted.
     */
    override operator fun invoke(): Long = System.currentTimeMillis()
}
