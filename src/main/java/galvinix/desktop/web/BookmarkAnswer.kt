package galvinix.desktop.web

import galvinix.app.ui.bookmarks.BookmarkRowView
import kotlinx.serialization.Serializable

/** The answer to a bookmark toggle, for the web page. */
@Serializable
internal data class BookmarkAnswer(
  val added: Boolean,
  val message: String,
  val id: Long = 0,
  val row: BookmarkRowView? = null,
)
