/*
 * Serializable record holding a keyed, kind-tagged list of rows under a label that may be null.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class SectionDto(
    val key: String,
    val kind: String,
    val label: String?,
    val rows: List<RowDto>,
)
