package galvinix.desktop

import galvinix.desktop.web.PlayerDto
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.messages.Message
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The tray item on the session bus, spoken as StatusNotifierItem + com.canonical.dbusmenu.
 */
class SniTray(
    private val model: TrayModel,
    /** Receives `open`, or the id of a clicked menu item. */
    private val onCommand: (String) -> Unit,
    /** Address of the bus to join. */
    private val address: String,
    /** Called once when the item first registers with a watcher after [show] has returned. */
    private val onRegistered: () -> Unit = {},
) : TrayBackend {

    /** All bus work runs here. */
    private val worker =
        Executors.newSingleThreadExecutor { Thread(it, "tray-bus").also { thread -> thread.setDaemon(true) } }

    private val lock = Any()

    // state shared with bus callbacks is guarded by the lock

    private var connection: DBusConnection? = null

    /** Our unique bus name, chosen at connect. */
    private var name = ""

    /** The menu as KDE last saw it, flattened: separators take ids too. */
    private var lines: List<Line> = emptyList()

    /** The items last applied; a change in their ids or separators resends the layout. */
    private var shape: List<TrayItem> = emptyList()

    /** Layout revision, raised on each relayout. */
    private var revision = 1

    /** Next line id; never reused, and 0 is the root. */
    private var nextNumber = 1

    /** The tooltip as KDE last saw it. */
    private var tip = model.tooltip(null)

    private var registered = false

    /** Has [show] returned? Later first registrations then call onRegistered. */
    private var answered = false

    private var removed = false

    /** The last bus error, if any. */
    @Volatile
    var failure: Throwable? = null
        private set

    /** Renderings of the tray glyph, made on first use. */
    private val pictures: ArrayList<SniPixmap> by lazy {
        TrayPicture.SIZES.mapTo(ArrayList()) { size -> SniPixmap(size, size, TrayPicture.argb(size)) }
    }

    /** Waits at most four seconds for the bus work. */
    override fun show(): Boolean {
        // Errors and the timeout are swallowed: build() keeps running on the worker, and a
        // registration after this point is reported through onRegistered.
        runCatching { worker.submit(Callable { build() }).get(4, TimeUnit.SECONDS) }
        // a registration made while we waited is reported here instead of through onRegistered
        return synchronized(lock) { answered = true; registered }
    }

    /** The bus work, one step at a time: [register] depends on what [build] set up. */
    private fun build() {
        var made: DBusConnection? = null
        try {
            // built here, on the worker, not on the caller's thread
            val c = DBusConnectionBuilder.forAddress(address).withShared(false).build()
            made = c
            synchronized(lock) {
                // remove() may have raced the handshake: what it could not reach must die with us
                check(!removed)
                connection = c
            }
            // Runs before the objects are exported, so the first GetLayout already sees numbered
            // lines; the tooltip matches the initial one, so no tooltip signal is sent.
            apply(model.items(null), model.tooltip(null))

            // Written and read only on the worker thread, since register() always runs there, so
            // it needs no lock.
            name = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-${COUNT.incrementAndGet()}"
            c.requestBusName(name)
            c.exportObject(MENU_PATH, Menu())
            c.exportObject(ITEM_PATH, Item())

            // a watcher may come and go - re-register every time one reappears
            c.addSigHandler(DBus.NameOwnerChanged::class.java) { signal ->
                if (signal.name == WATCHER && signal.newOwner.isNotEmpty()) later(::register)
            }
            val bus = c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            // The handler is installed before this check, so a watcher that appears in between is
            // not missed; a double registration still reports onRegistered only once.
            if (bus.NameHasOwner(WATCHER)) register()
        } catch (e: Throwable) {
            failure = e
            // With no connection, later update() and register() calls do nothing.
            synchronized(lock) { connection = null }
            // a half connection would hold a socket - close it if we made one
            runCatching { made?.disconnect() }
        }
    }

    /** A watcher is up and wants us. */
    private fun register() {
        // No connection after a failure or remove(): nothing to register.
        val c = synchronized(lock) { connection } ?: return
        try {
            c.getRemoteObject(WATCHER, "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
                .RegisterStatusNotifierItem(name)
        } catch (e: Throwable) {
            // retried when a watcher next appears
            failure = e
            return
        }
        // report only the first registration, and only once show() has returned
        val tell = synchronized(lock) {
            // Only the first success counts, and only once show() has set answered.
            val first = !registered
            registered = true
            first && answered
        }
        if (tell) runCatching { onRegistered() }
    }

    private fun later(what: () -> Unit) {
        // Once the worker is shut down, execute throws; the outer catch drops the task, and the
        // inner one keeps task errors away from the executor.
        runCatching { worker.execute { runCatching(what) } }
    }

    override fun update(p: PlayerDto?) {
        val items = model.items(p)
        val tip = model.tooltip(p)
        // The model is read on the caller's thread; only the bus work is deferred.
        later { apply(items, tip) }
    }

    /** Emits only what actually changed. */
    private fun apply(items: List<TrayItem>, newTip: String) {
        val signals = ArrayList<(String) -> Message>()
        val c = synchronized(lock) {
            // separators are ours, not the model's: they take numbers but stay out of `shape`
            if (items.map { it.id to it.separatorBefore } == shape.map { it.id to it.separatorBefore }) {
                // same shape, new content: only changed properties are sent, the layout stays untouched
                val byId = items.associateBy { it.id }
                val now = lines.map { line ->
                    val item = line.item
                    // getValue cannot fail: equal shapes mean every old id is among the new items.
                    if (item == null) line else Line(line.number, byId.getValue(item.id))
                }
                val changed = lines.zip(now).mapNotNull { (old, it) ->
                    val before = old.properties
                    // Only keys whose value differs are sent, e.g. a new label alone yields just
                    // "label".
                    val values = it.properties.filter { (key, value) -> before[key] != value }
                    if (values.isEmpty()) null else MenuProperties(it.number, variants(values))
                }
                lines = now
                if (changed.isNotEmpty()) {
                    // Messages are built as functions of the path and sent after the lock is
                    // released.
                    signals += { path -> DBusMenu.ItemsPropertiesUpdated(path, ArrayList(changed), ArrayList()) }
                }
            } else {
                // the shape moved: renumber every line
                lines = items.flatMap { item ->
                    // a separator line goes before items that ask for one
                    val separator = if (item.separatorBefore) Line(nextNumber++, null) else null
                    listOfNotNull(separator, Line(nextNumber++, item))
                }
                revision++
                val shown = revision
                // parent 0: the whole menu is to be refetched
                signals += { path -> DBusMenu.LayoutUpdated(path, UInt32(shown.toLong()), 0) }
            }
            shape = items
            // the tooltip lives on the item, not the menu: announce both title and tooltip
            if (newTip != tip) {
                tip = newTip
                signals += { _ -> StatusNotifierItem.NewTitle(ITEM_PATH) }
                signals += { _ -> StatusNotifierItem.NewToolTip(ITEM_PATH) }
            }
            // With no connection the state is still updated, but nothing is sent.
            connection
        } ?: return
        // Each send fails on its own, so one bad message does not stop the rest.
        signals.forEach { runCatching { c.sendMessage(it(MENU_PATH)) } }
    }

    @Throws(InterruptedException::class)
    override fun remove() {
        // a connection still being made is closed by the worker, which sees `removed`
        val c = synchronized(lock) { removed = true; connection.also { connection = null } }
        // Interrupts a running build() and drops queued updates.
        worker.shutdownNow()
        if (c == null) return
        // disconnect() may block: close on a daemon thread and wait at most two seconds
        val closer = Thread({ runCatching { c.disconnect() } }, "tray-bus-close")
        closer.isDaemon = true
        closer.start()
        // May throw InterruptedException; after two seconds the closer is left running as a
        // daemon.
        closer.join(2_000)
    }

    /** Wraps the wanted properties (all of them when none are named) as D-Bus variants. */
    private fun variants(of: Map<String, Any>, wanted: Collection<String> = emptyList()): Map<String, Variant<*>> =
        of.filterKeys { wanted.isEmpty() || it in wanted }.mapValues { Variant(it.value) }

    /** Handles a menu event; false when the id names no line other than the root. */
    private fun choose(number: Int, event: String): Boolean {
        val line = synchronized(lock) { lines.firstOrNull { it.number == number } }
            ?: return number == 0
        val item = line.item
        // Other events and disabled items are accepted but do nothing; the command runs on the
        // worker, not the bus thread.
        if (event == "clicked" && item != null && item.enabled) later { onCommand(item.id) }
        return true
    }

    // --- the two objects -----------------------------------------------------------------

    private inner class Item : StatusNotifierItem {
        override val category get() = "ApplicationStatus"
        override val id get() = "galvinix"
        // read fresh: the tooltip may change at any time
        override val title get() = synchronized(lock) { tip }
        override val status get() = "Active"
        override val windowId get() = 0
        override val iconThemePath get() = ""
        override val menu get() = DBusPath(MENU_PATH)
        override val itemIsMenu get() = false

        /** No themed icon: the glyph comes as pixmaps. */
        override val iconName get() = ""

        /**
         * The same lazily built list is returned on every call.
         */
        override val iconPixmap: List<SniPixmap> get() = pictures

        /** The tooltip's title is the current title. */
        override val toolTip get() = SniToolTip("", ArrayList(), title, "")

        override fun ContextMenu(x: Int, y: Int) {}

        /** A left click always means `open`. */
        override fun Activate(x: Int, y: Int) {
            later { onCommand("open") }
        }

        override fun SecondaryActivate(x: Int, y: Int) {}
        override fun Scroll(delta: Int, orientation: String) {}
        override fun ProvideXdgActivationToken(token: String) {}
        override fun getObjectPath() = ITEM_PATH
    }

    /** A menu line: a separator when it carries no item. */
    private class Line(val number: Int, val item: TrayItem?) {
        val properties: Map<String, Any>
            get() = if (item == null) mapOf("type" to "separator") else mapOf(
                // a single `_` would mark an access key: double it
                "label" to item.label.replace("_", "__"),
                "enabled" to item.enabled,
            )
    }

    private inner class Menu : DBusMenu {
        /** The root's properties; root `0` itself is synthesized on the way out. */
        private val root = mapOf("children-display" to "submenu")

        override fun getObjectPath() = MENU_PATH
        override val version get() = UInt32(3)
        override val textDirection get() = "ltr"
        override val status get() = "normal"
        override val iconThemePath: List<String> get() = ArrayList()

        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): MenuReply<UInt32, MenuLayout> =
            synchronized(lock) {
                fun layout(line: Line) = MenuLayout(line.number, variants(line.properties, propertyNames), ArrayList())
                val menu = if (parentId != 0) {
                    // an unknown parent is an error
                    (lines.firstOrNull { it.number == parentId }?.let(::layout)
                        ?: throw DBusExecutionException("no line $parentId in this menu"))
                } else {
                    // the root: the whole flattened menu unless asked not to recurse
                    val children: List<Variant<*>> =
                        if (recursionDepth == 0) ArrayList()
                        else lines.map { Variant(layout(it), "(ia{sv}av)") }
                    MenuLayout(0, variants(root, propertyNames), children)
                }
                // Revision and lines are read under the same lock, so the reply is consistent.
                MenuReply(UInt32(revision.toLong()), menu)
            }

        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): MutableList<MenuProperties> =
            synchronized(lock) {
                val all = listOf(0 to root) + lines.map { it.number to it.properties }
                // An empty id list means every line, the root included.
                all.filter { ids.isEmpty() || it.first in ids }
                    .mapTo(ArrayList()) { (id, values) -> MenuProperties(id, variants(values, propertyNames)) }
            }

        override fun GetProperty(id: Int, name: String): Variant<*> =
            synchronized(lock) {
                val values = if (id == 0) root else lines.firstOrNull { it.number == id }?.properties
                // an unknown line or property is an error
                val value = values?.get(name)
                // Property maps hold no null values, so null means a missing line or key.
                if (value != null) Variant(value) else throw DBusExecutionException("line $id has no $name")
            }

        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            choose(id, eventId)
        }

        /** Returns the ids that named no line. */
        override fun EventGroup(events: List<MenuEvent>): MutableList<Int> =
            events.filterNot { choose(it.id, it.eventId) }.mapTo(ArrayList()) { it.id }

        /** Nothing to prepare before showing. */
        override fun AboutToShow(id: Int): Boolean = false

        override fun AboutToShowGroup(ids: List<Int>): MenuReply<List<Int>, List<Int>> =
            // no updates needed; ids that name no line (other than the root) are reported as errors
            synchronized(lock) { MenuReply<List<Int>, List<Int>>(ArrayList(), ids.filter { it != 0 && lines.none { line -> line.number == it } }) }
    }

    companion object {
        const val WATCHER = "org.kde.StatusNotifierWatcher"
        const val ITEM_PATH = "/StatusNotifierItem"
        const val MENU_PATH = "/MenuBar"

        /** Unique even across several tray items in one process. */
        private val COUNT = AtomicInteger()
    }
}
