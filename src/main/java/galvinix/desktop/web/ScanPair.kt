/*
 * Pairs a nullable scan status with a nullable scan error, status first.
 */
package galvinix.desktop.web

import galvinix.app.ui.library.ScanStatus
import galvinix.desktop.ScanError

internal fun scanPair(status: ScanStatus?, error: ScanError?) = status to error
