package galvinix.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** (s, a(iiay), s, s) as returned by the `ToolTip` property. */
class SniToolTip(
  @field:Position(0) @JvmField val iconName: String,
  @field:Position(1) @JvmField val iconPixmap: List<SniPixmap>,
  @field:Position(2) @JvmField val title: String,
  @field:Position(3) @JvmField val description: String,
) : Struct()
