package galvinix.desktop

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Introspectable
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

class TrayTest {
    @Test
    fun `the tray item registers on the session bus and a menu click reaches its command`() {
        // A private session bus of our own, with a stand-in panel as the watcher.
        val daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start()
        val address = daemon.inputStream.bufferedReader().readLine()
        val panel = DBusConnectionBuilder.forAddress(address).withShared(false).build()
        val items = LinkedBlockingQueue<String>()
        val commands = LinkedBlockingQueue<String>()
        val tray = Tray(TrayModel { Texts.forTag("en") }, { commands.add(it) }, os = "Linux", address = address,
            awt = { error("no AWT tray in this test") })
        try {
            panel.requestBusName(SniTray.WATCHER)
            panel.exportObject("/StatusNotifierWatcher", object : StatusNotifierWatcher {
                override fun RegisterStatusNotifierItem(service: String) { items.add(service) }
                override fun getObjectPath() = "/StatusNotifierWatcher"
            })
            assertTrue(tray.show())
            val item = items.poll(5, TimeUnit.SECONDS)!!

            // The icon and the menu's theme path go out with the types the panels read.
            val itemXml = panel.getRemoteObject(item, SniTray.ITEM_PATH, Introspectable::class.java).Introspect()
            assertContains(itemXml, """name="IconPixmap" type="a(iiay)"""")
            val menuXml = panel.getRemoteObject(item, SniTray.MENU_PATH, Introspectable::class.java).Introspect()
            assertContains(menuXml, """name="IconThemePath" type="as"""")

            val menu = panel.getRemoteObject(item, SniTray.MENU_PATH, DBusMenu::class.java)
            val open = menu.GetGroupProperties(emptyList(), listOf("label"))
                .first { it.properties["label"]?.value == Texts.forTag("en")["tray_open"] }
            menu.Event(open.id, "clicked", Variant(""), UInt32(0))
            assertEquals("open", commands.poll(5, TimeUnit.SECONDS))
        } finally {
            tray.remove()
            panel.disconnect()
            daemon.destroy()
        }
    }
}
