package galvinix.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/** The host the tray item is registered with. */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    /**
     * The host finds the item through the given service.
     */
    fun RegisterStatusNotifierItem(service: String)
}
