/*
 * Wraps a single settings offer so it can be serialized with kotlinx serialization.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * The serialized form nests the offer under the key offer.
 */
@Serializable
data class OfferAnswer(val offer: SettingsOfferDto)
