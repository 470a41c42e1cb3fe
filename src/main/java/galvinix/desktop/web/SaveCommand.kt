package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Speicher-Auftrag: Name und optionales Ersetzen. */
@Serializable
data class SaveCommand(val name: String = "", val replace: Boolean = false)
