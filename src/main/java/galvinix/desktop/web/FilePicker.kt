package galvinix.desktop.web

import java.nio.file.Path

/** Lets the user pick a file. */
fun interface FilePicker {
    /** The chosen path, or null if none was chosen. */
    fun pick(title: String, extensions: List<String>): Path?
}
