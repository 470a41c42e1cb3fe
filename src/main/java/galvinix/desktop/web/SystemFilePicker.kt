/*
 * Shows a modal file-open dialog on the Swing event thread and returns the chosen path, or null on
 * cancel. It reuses SystemFolderPicker.look for the look-and-feel, so a GTK system look is
 * replaced by the cross-platform one.
 */
package galvinix.desktop.web

import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

/** The OS-native file dialog, restricted to files and optionally to the given extensions. */
class SystemFilePicker : FilePicker {
    override fun pick(title: String, extensions: List<String>): Path? {
        var chosen: Path? = null
        // invokeAndWait blocks the caller until the dialog closes, so chosen is set before the
        // return; calling pick from the event thread itself throws.
        SwingUtilities.invokeAndWait {
            // A failed look-and-feel switch is swallowed, so the dialog still opens with the
            // current look.
            runCatching {
                UIManager.setLookAndFeel(
                    SystemFolderPicker.look(
                        UIManager.getSystemLookAndFeelClassName(),
                        UIManager.getCrossPlatformLookAndFeelClassName(),
                    ),
                )
            }
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.FILES_ONLY
                dialogTitle = title
                if (extensions.isNotEmpty()) {
                    // For example, extensions ["png", "jpg"] give the filter description "*.png,
                    // *.jpg".
                    fileFilter = FileNameExtensionFilter(
                        extensions.joinToString(", ") { "*.$it" },
                        *extensions.toTypedArray(),
                    )
                }
            }
            val frame = JFrame().apply { isUndecorated = true; isAlwaysOnTop = true; setLocationRelativeTo(null); isVisible = true }
            try {
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    chosen = chooser.selectedFile?.toPath()
                }
            } finally {
                // Disposing in finally releases the invisible owner frame even if the dialog
                // throws.
                frame.dispose()
            }
        }
        return chosen
    }
}
