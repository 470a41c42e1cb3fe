package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** A name with a count. */
@Serializable
data class CountDto(val name: String, val n: Int)
