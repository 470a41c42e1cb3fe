/*
 * Carries a star count for a change to one's own rating.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Input without a stars field decodes to zero through the default.
 */
@Serializable
data class OwnRatingChange(val stars: Int = 0)
