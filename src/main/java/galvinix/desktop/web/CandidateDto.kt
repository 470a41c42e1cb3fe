/*
 * Serializable record of one candidate: its index, display strings, and a nullable url and thumb;
 * id has a default, so decoding may omit it.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class CandidateDto(
    val index: Int, val title: String, val authors: String,
    val meta: String, val reason: String, val url: String?, val thumb: String?,
    val id: String = "",
)
