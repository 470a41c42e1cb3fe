package galvinix.desktop.web

import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.UIManager

/** The OS-native folder dialog (dirs only, no accept-all file filter). */
class SystemFolderPicker : FolderPicker {
    override fun pick(title: String): Path? {
        var chosen: Path? = null
        SwingUtilities.invokeAndWait {
            // A failed look-and-feel switch is ignored; the dialog keeps the current one.
            runCatching {
                UIManager.setLookAndFeel(
                    look(
                        UIManager.getSystemLookAndFeelClassName(),
                        UIManager.getCrossPlatformLookAndFeelClassName(),
                    ),
                )
            }
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                dialogTitle = title
                isAcceptAllFileFilterUsed = false
            }
            // Undecorated always-on-top owner frame so the dialog surfaces on top.
            val frame = JFrame().apply { isUndecorated = true; isAlwaysOnTop = true; setLocationRelativeTo(null); isVisible = true }
            try {
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    chosen = chooser.selectedFile?.toPath()
                }
            } finally {
                // Disposed even when the dialog throws, so the hidden owner frame is not left
                // visible.
                frame.dispose()
            }
        }
        // Null when the dialog is cancelled or closed.
        return chosen
    }

    /**
     * Matching is case-insensitive, so "GTK" in the system class name also selects plain.
     */
    companion object {
        /** Uses the cross-platform L&F when the system L&F is GTK, otherwise the system L&F. */
        fun look(system: String, plain: String): String =
            if (system.contains("gtk", ignoreCase = true)) plain else system
    }
}
