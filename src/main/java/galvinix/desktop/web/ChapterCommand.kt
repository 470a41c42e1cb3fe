/*
 * Serializable command whose only field is one integer index.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class ChapterCommand(val index: Int)
