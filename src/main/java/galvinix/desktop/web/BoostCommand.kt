package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Команда усиления громкости в дБ. */
@Serializable
internal data class BoostCommand(val db: Int)
