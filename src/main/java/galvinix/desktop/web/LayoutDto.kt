/*
 * Holds layout settings as a serializable record; every field has a default, so incoming JSON may
 * omit any of them.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * The two note fields are plain strings, so any text decodes; OWN_SCREEN is only their default.
 */
@Serializable
data class LayoutDto(
    val style: String = "",
    val columns: Int = 1,
    val pane: Boolean = false,
    val listPercent: Int = 100,
    val twoColumnBook: Boolean = false,
    val noteBesideList: String = "OWN_SCREEN",
    val noteOnBookPage: String = "OWN_SCREEN",
    val noteTitleInBarFrom: Int = 400,
)
