package galvinix.desktop.web

import kotlinx.serialization.Serializable

// Requested changes to a book's details. Every field is optional: strings
// default to empty and stars defaults to null when absent from the input.
@Serializable
data class DetailsChange(
    val title: String = "",
    val authors: String = "",
    val narrators: String = "",
    val series: String = "",
    val sequence: String = "",
    val year: String = "",
    val stars: Int? = null,
)
