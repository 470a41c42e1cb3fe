package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** The top row's whole description, every label already translated. */
@Serializable
data class TopRowDto(
    val capacity: Int,
    val shown: List<String>,      // names of the icons the row shows
    val rows: List<TopRowRowDto>, // one switch row per icon
    val fit: String,
)
