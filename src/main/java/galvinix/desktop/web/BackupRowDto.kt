package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** A serializable backup row with its display texts and a damaged flag. */
@Serializable
data class BackupRowDto(
    val name: String,
    val title: String,
    val sub: String,
    val damaged: Boolean,
)
