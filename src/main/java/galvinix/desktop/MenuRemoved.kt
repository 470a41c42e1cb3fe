package galvinix.desktop

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** An item and the names removed from it. */
class MenuRemoved(
    @Position(0) @JvmField val id: Int,
    @Position(1) @JvmField val names: List<String>,
) : Struct()
