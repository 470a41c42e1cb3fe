package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Current sharing state. */
@Serializable
data class SharingDto(
    val enabled: Boolean,
    val running: Boolean,
    val name: String,
    val maxName: Int,
    val code: String?,
    val listeners: Int,
    val address: String?,
    val note: String?,
    val hint: String,
    val searching: Boolean = false,
    val canSearch: Boolean = true,
)
