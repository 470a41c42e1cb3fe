/*
 * Bundles five integers, a name string and an on flag into one kotlinx-serializable immutable data
 * value.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
internal data class TopRowSwitch(
    val row: Int,
    val title: Int,
    val arrow: Int,
    val fixed: Int,
    val icon: Int,
    val name: String,
    val on: Boolean,
)
