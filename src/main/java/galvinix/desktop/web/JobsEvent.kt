package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Job state for each pass. */
@Serializable
data class JobsEvent(
    val coverPass: PassDto = PassDto(),
    val descriptionPass: PassDto = PassDto(),
    val ratingPass: PassDto = PassDto(),
)
