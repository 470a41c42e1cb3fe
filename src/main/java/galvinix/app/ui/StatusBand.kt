package galvinix.app.ui

import kotlinx.serialization.Serializable

/** A coloured status line, as the sync and backup settings show it: its tone, text and an optional detail. */
@Serializable
data class StatusBand(val tone: Tone, val text: String, val detail: String? = null) {
    /** How the line is coloured. */
    @Serializable
    enum class Tone { NONE, OK, WARNING, ERROR }
}
