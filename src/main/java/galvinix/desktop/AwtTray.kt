package galvinix.desktop

import galvinix.desktop.web.PlayerDto
import java.awt.EventQueue
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon

/**
 * AWT SystemTray backend, drawn from [TrayModel]. One class owns the whole concern: the AWT
 * [TrayIcon] and [PopupMenu], their construction, reuse, and teardown.
 *
 * Menu item handlers and the icon's action route through [onCommand]. [show] reports false where
 * the SystemTray is unsupported, for example in headless JVMs.
 */
internal class AwtTray(
    private val model: TrayModel,
    private val onCommand: (String) -> Unit,
) : TrayBackend {

    /**
     * Null before show succeeds and again after remove; update checks it to skip all work.
     */
    private var icon: TrayIcon? = null

    /** The shape [entries] currently represents — compared to the next model to pick reuse or rebuild. */
    private var shown: List<TrayItem> = emptyList()
    private val entries = HashMap<String, MenuItem>()

    /** Call off the EDT — it blocks. Reports whether the tray is usable. */
    override fun show(): Boolean {
        if (!SystemTray.isSupported()) return false
        return try {
            EventQueue.invokeAndWait {
                val tray = SystemTray.getSystemTray()
                // Drawn at least 32 px, or larger if the tray asks: 22x22 gives 32, 48x48 gives
                // 48. Auto-size scales it down to the slot.
                val image = TrayPicture.draw(maxOf(tray.trayIconSize.width, tray.trayIconSize.height, 32))
                val created = TrayIcon(image, "Galvinix", PopupMenu()).apply {
                    isImageAutoSize = true
                    addActionListener { onCommand("open") }
                }
                // If add throws, icon stays null, so update and remove do nothing.
                tray.add(created)
                icon = created
            }
            // Runs after invokeAndWait has set icon, so the first menu and tip get filled in.
            update(null)
            true
        } catch (e: Exception) { false }
    }

    /** Re-derive the entry set and tip; rebuild the menu only when its shape changed. */
    override fun update(p: PlayerDto?) {
        val trayIcon = icon ?: return
        // The model is read on the caller's thread; only the AWT changes are queued to the EDT.
        val items = model.items(p)
        val tip = model.tooltip(p)
        EventQueue.invokeLater {
            // Shape means ids and separators only. Label or enabled changes patch the existing
            // items and keep their listeners.
            val sameShape = items.map { e -> e.id to e.separatorBefore } == shown.map { e -> e.id to e.separatorBefore }
            if (sameShape) {
                items.forEach { t ->
                    entries[t.id]?.let { installed ->
                        if (installed.label != t.label) installed.label = t.label
                        if (installed.isEnabled != t.enabled) installed.isEnabled = t.enabled
                    }
                }
            } else {
                val menu = trayIcon.popupMenu
                menu.removeAll()
                entries.clear()
                items.forEach { t ->
                    if (t.separatorBefore) menu.addSeparator()
                    MenuItem(t.label).apply {
                        isEnabled = t.enabled
                        // Each listener captures its own id, so a rebuild must replace every item.
                        addActionListener { onCommand(t.id) }
                    }.also { installed ->
                        entries[t.id] = installed
                        menu.add(installed)
                    }
                }
            }
            shown = items
            if (trayIcon.toolTip != tip) trayIcon.toolTip = tip
        }
    }

    /** Best-effort: a failure while removing the icon is ignored. */
    override fun remove() {
        val trayIcon = icon ?: return
        // Cleared before removal, so a failed removal still stops later updates.
        icon = null
        runCatching {
            EventQueue.invokeAndWait {
                // A later show builds a new, empty menu, so the next update rebuilds it.
                shown = emptyList()
                entries.clear()
                SystemTray.getSystemTray().remove(trayIcon)
            }
        }
    }
}
