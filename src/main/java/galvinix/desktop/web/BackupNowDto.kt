/*
 * Serializable result carrying a toast message, plus a pick flag that defaults to false when not
 * given.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class BackupNowDto(val toast: String, val pick: Boolean = false)
