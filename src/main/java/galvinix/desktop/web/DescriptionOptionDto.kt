/*
 * Holds one selectable option's data, with flags saying whether it is selected, deletable or
 * choosable.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills absent fields with defaults, so decoding needs only tag and label.
 */
@Serializable
data class DescriptionOptionDto(
    val tag: String,
    val label: String,
    val sub: String? = null,
    val text: String? = null,
    val selected: Boolean = false,
    val canDelete: Boolean = false,
    val canChoose: Boolean = true,
    val kind: String = "",
    val ref: String? = null,
)
