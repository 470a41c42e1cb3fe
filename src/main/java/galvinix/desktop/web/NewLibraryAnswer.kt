/*
 * Serializable answer carrying kind, download flag and setting, all required when decoded.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class NewLibraryAnswer(val kind: String, val download: Boolean, val setting: String)
