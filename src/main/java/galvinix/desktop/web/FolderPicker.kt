package galvinix.desktop.web

import java.nio.file.Path

/**
 * Lets the user choose a folder.
 */
fun interface FolderPicker {

	/**
	 * Asks for a folder under the given title and returns it, or null when
	 * none was chosen.
	 */
	fun pick(title: String): Path?
}
