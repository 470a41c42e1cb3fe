/*
 * Holds serializable library listing state: its sections, view, sort direction, layouts and
 * optional away texts.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, and kotlinx.serialization then fills in
 * those defaults.
 */
@Serializable
data class LibraryDto(
  val count: String,
  val sections: List<SectionDto>,
  val view: String,
  val descending: Boolean,
  val recentCollapsed: Boolean,
  val hasBooks: Boolean,
  val wide: LayoutDto = LayoutDto(),
  val narrow: LayoutDto = LayoutDto(),
  val paneBook: String? = null,
  val editable: Boolean = true,
  val away: String? = null,
  val awayText: String? = null,
  val emptyShared: String? = null,
)
