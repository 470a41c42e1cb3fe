/*
 * Declares the tray item's D-Bus interface as seen by the bus library, with read-only properties,
 * methods the host calls, and signals that announce changes. The properties are exposed through
 * annotated getters, and the nested signal classes tell listeners which property changed.
 */
package galvinix.desktop

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.TypeRef
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import kotlin.jvm.JvmField

/** The tray icon's D-Bus interface, `org.kde.StatusNotifierItem`. */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {

    /**
     * Only getters carry the annotation, so each property can be read over the bus but not set.
     */
    @get:DBusBoundProperty val category: String
    @get:DBusBoundProperty val id: String
    @get:DBusBoundProperty val title: String
    @get:DBusBoundProperty val status: String
    @get:DBusBoundProperty val windowId: Int
    @get:DBusBoundProperty val iconThemePath: String
    @get:DBusBoundProperty val menu: DBusPath
    @get:DBusBoundProperty val itemIsMenu: Boolean
    @get:DBusBoundProperty val iconName: String
    @get:DBusBoundProperty(type = PixmapList::class) val iconPixmap: List<SniPixmap>
    @get:DBusBoundProperty val toolTip: SniToolTip

    /**
     * These names stay capitalized because the bus uses the Kotlin method names as member names.
     */
    fun ContextMenu(x: Int, y: Int)
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)
    fun ProvideXdgActivationToken(token: String)

    /** Tells the bus that [iconPixmap] is `a(iiay)`; a plain List would go out as `av`. */
    interface PixmapList : TypeRef<List<SniPixmap>>

    class NewTitle(path: String) : DBusSignal(path)
    class NewIcon(path: String) : DBusSignal(path)
    class NewToolTip(path: String) : DBusSignal(path)
    /**
     * Only NewStatus passes an argument to DBusSignal, so it is the only signal that carries the
     * new value.
     */
    class NewStatus(path: String, @JvmField val status: String) : DBusSignal(path, status)
}
