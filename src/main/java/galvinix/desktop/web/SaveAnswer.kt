package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Antwort auf einen Speicher-Auftrag. */
@Serializable
data class SaveAnswer(val saved: Boolean, val exists: Boolean)
