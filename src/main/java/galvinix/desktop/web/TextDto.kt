package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Text body DTO. */
@Serializable
internal data class TextDto(val text: String = "")
