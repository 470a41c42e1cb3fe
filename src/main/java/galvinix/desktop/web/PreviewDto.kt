/*
 * Holds preview data as one serializable record of strings, boxes and flags.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Only missing and name may be null.
 */
@Serializable data class PreviewDto(
    val from: String, val line: String, val boxes: List<BoxDto>,
    val synced: BoxDto, val syncedOn: Boolean, val missing: String?, val name: String?,
)
