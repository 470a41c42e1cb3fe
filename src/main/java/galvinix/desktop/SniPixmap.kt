package galvinix.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** A (width, height, data) icon pixmap; data holds the ARGB bytes. */
class SniPixmap(
  @field:Position(0) @JvmField val width: Int,
  @field:Position(1) @JvmField val height: Int,
  @field:Position(2) @JvmField val argb: ByteArray,
) : Struct()
