package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * One possible identity of a book: its metadata as a source gave it, with the [reason] it was
 * offered. Stored as JSON in `books.candidatesJson`; a confirmed one becomes the book's metadata.
 */
@Serializable
data class Candidate(
    val title: String,
    val subtitle: String? = null,
    val authors: List<String> = emptyList(),
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val language: String? = null,
    val description: String? = null,
    val form: String? = null,
    val url: String? = null,
    val source: String = "",
    val sourceId: String? = null,
    val reason: String = "",
    val imageUrl: String? = null,
)
