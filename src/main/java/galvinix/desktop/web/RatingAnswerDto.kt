/*
 * Serializable reply with a nullable message and an optional nested RatingAskDto that defaults to
 * null.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class RatingAnswerDto(val message: String?, val translate: RatingAskDto? = null)
