/*
 * Holds serializable queue fields; every property has a default, so JSON missing any key still
 * decodes.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class BookQueueDto(
    val place: Int? = null,
    val shown: Boolean = false,
    val label: String = "",
    val line: String? = null,
    val title: String = "",
    val text: String = "",
    val ok: String = "",
)
