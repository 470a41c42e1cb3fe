/*
 * Holds a scan's progress flags and turns them into one status line. ScanText tests the flags in
 * order, so a later phase shows only once the earlier flags are set.
 */
package galvinix.app.ui.library

import galvinix.app.ui.TextSource

/**
 * Where a scan is: not yet [scanning] while it starts, then reading files ([done] of [total]),
 * then [matching] the books, and with [detailing] looking up their details ([done] of [total]).
 */
data class ScanStatus(
    val scanning: Boolean,
    val done: Int,
    val total: Int,
    val matching: Boolean,
    val detailing: Boolean = false,
) {
    /** True once the files are read and the books are being recognised. */
    val detecting: Boolean get() = matching
}

/** The line that tells where a scan is. */
object ScanText {
    fun of(s: ScanStatus, t: TextSource): String = when {
        !s.scanning -> t.text("scan_starting")
        !s.matching -> t.text("scan_reading", s.done, s.total)
        // detailing is read only while matching is set; before that the reading line wins.
        !s.detailing -> t.text("scan_matching")
        else -> t.text("scan_detailing", s.done, s.total)
    }
}
