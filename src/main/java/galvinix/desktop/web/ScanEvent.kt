/*
 * Serializable scan progress update: optional text or error, plus done and total counts.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class ScanEvent(
    val text: String?,
    val done: Int,
    val total: Int,
    val error: String?,
)
