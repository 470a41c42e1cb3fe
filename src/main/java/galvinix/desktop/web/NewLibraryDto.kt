/*
 * Serializable state string with an optional question, null when the field is missing.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class NewLibraryDto(val state: String, val question: NewLibraryQuestionDto? = null)
