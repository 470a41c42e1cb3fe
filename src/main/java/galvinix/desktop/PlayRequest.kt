/*
 * Groups what a play call needs: repository, settings, book, optional seconds, mute flag and
 * output callback.
 */
package galvinix.desktop

import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository

class PlayRequest(
  val repo: LibraryRepository,
  val settings: DesktopSettings,
  val book: BookWithFiles,
  val seconds: Int?,
  val mute: Boolean,
  val out: (String) -> Unit,
)
