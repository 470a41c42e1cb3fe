/*
 * Serializable payload where every field has a default, so decoding accepts input that leaves out
 * any of them.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class RatingAskDto(
    val label: String = "", val question: String = "", val state: String = "",
    val ok: String? = null, val remove: String? = null,
)
