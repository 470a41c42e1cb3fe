/*
 * Declares the dbus-java interface for the com.canonical.dbusmenu contract: its methods answer
 * layout, property and event calls, its bound properties are read through getters, and the two
 * nested signal classes carry a layout revision or batches of per-item property changes.
 */
package galvinix.desktop

import kotlin.jvm.JvmField
import org.freedesktop.dbus.TypeRef
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * com.canonical.dbusmenu — the menu contract the StatusNotifierItem host reads.
 */
@DBusInterfaceName("com.canonical.dbusmenu")
public interface DBusMenu : DBusInterface {

    /**
     * Answers with one reply pairing the layout revision as a UInt32 with the MenuLayout under
     * parentId.
     */
    public fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): MenuReply<UInt32, MenuLayout>
    public fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<MenuProperties>
    public fun GetProperty(id: Int, name: String): Variant<*>
    public fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
    public fun EventGroup(events: List<MenuEvent>): List<Int>
    public fun AboutToShow(id: Int): Boolean
    /**
     * The reply pairs two id lists, which the dbusmenu standard defines as ids needing updates and
     * ids that were not found.
     */
    public fun AboutToShowGroup(ids: List<Int>): MenuReply<List<Int>, List<Int>>

    @get:DBusBoundProperty public val version: UInt32
    @get:DBusBoundProperty public val textDirection: String
    @get:DBusBoundProperty public val status: String
    @get:DBusBoundProperty(type = StringList::class) public val iconThemePath: List<String>

    /** Tells the bus that [iconThemePath] is `as`; a plain List would go out as `av`. */
    public interface StringList : TypeRef<List<String>>

    /**
     * The DBusSignal constructor gets the fields in declaration order, and that order becomes the
     * signal's body.
     */
    public class LayoutUpdated(path: String, @JvmField public val revision: UInt32, @JvmField public val parent: Int) :
        DBusSignal(path, revision, parent)

    public class ItemsPropertiesUpdated(
        path: String,
        @JvmField public val updatedProps: List<MenuProperties>,
        @JvmField public val removedProps: List<MenuRemoved>,
    ) : DBusSignal(path, updatedProps, removedProps)
}
