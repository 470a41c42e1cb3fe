/*
 * Serializable event that carries a single text message.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class NoticeEvent(val text: String)
