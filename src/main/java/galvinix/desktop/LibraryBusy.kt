package galvinix.desktop

import galvinix.app.ui.library.ScanStatus

/** True while a scan is running or the library is being identified. */
internal suspend fun libraryBusy(scan: ScanStatus?, identifying: Boolean): Boolean =
    scan != null || identifying
