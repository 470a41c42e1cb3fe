/*
 * Serializable command whose optional id decodes as null when absent.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class EqualizerCommand(
    val id: String? = null,
)
