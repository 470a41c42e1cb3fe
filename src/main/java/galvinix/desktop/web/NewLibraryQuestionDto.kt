package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * The "a new library was found" question DTO: its text fields and the [choices] offered.
 */
@Serializable
data class NewLibraryQuestionDto(
    val kind: String,
    val title: String,
    val body: String,
    val fromNowOn: String,
    val choices: List<ChoiceDto>,
    val value: String,
    val notNow: String,
    val download: String,
)
