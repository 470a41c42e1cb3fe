package galvinix.desktop

/** One row of the tray menu. [enabled] decides whether a row can be chosen at all. [separatorBefore] is
 *  structure, not decoration - it lets the model (not either backend) say where a group ends, so the two
 *  backends stay one menu by construction. */
data class TrayItem(val id: String, val label: String, val enabled: Boolean = true, val separatorBefore: Boolean = false)
