/*
 * Serializable value type holding device, differ, hint and an optional folder.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Folder has a default of null, so decoded input may omit it.
 */
@Serializable
data class SettingsOfferDto(
    val device: String,
    val differ: Int,
    val hint: String,
    val folder: String? = null
)
