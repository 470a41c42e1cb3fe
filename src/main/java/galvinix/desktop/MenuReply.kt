package galvinix.desktop

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/** A two-part reply. */
class MenuReply<A, B>(@Position(0) @JvmField val first: A, @Position(1) @JvmField val second: B) : Tuple()
