/*
 * Turns page connect and disconnect events into one all-pages-gone signal. joined and left have to
 * be paired per event-stream connection; tick is polled and answers true once per emptying, after
 * graceMs has passed with no join.
 */
package galvinix.desktop.web

/**
 * Counts the pages that hold the event stream open. Once the last one has been gone for
 * [graceMs], [tick] reports it, once: closing the page is then like closing the window. A page
 * that reloads comes back within the grace time and is not reported.
 */
class Presence(
    private val graceMs: Long = 3_000,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var open = 0

    /** When the last page left; null while a page is open or once reported. */
    private var emptySince: Long? = null

    @Synchronized
    fun joined() {
        open++
        emptySince = null
    }

    @Synchronized
    fun left() {
        open--
        if (open == 0) emptySince = clock()
    }

    /** True once when no page has been open for the grace time. */
    @Synchronized
    fun tick(): Boolean {
        // With graceMs 3 000: the last page leaves at 10 000, a tick at 12 000 answers false, the
        // tick at 13 000 answers true and clears emptySince, so later ticks answer false.
        val since = emptySince ?: return false
        if (clock() - since < graceMs) return false
        emptySince = null
        return true
    }
}
