/*
 * Checks that DesktopSettings survives a damaged file, and that settings pass between two devices.
 * Device one changes its default speed and syncs through SyncEngine into a shared DirectoryStore.
 * Device two peeks at the folder, is offered the difference, takes it, and then has nothing more
 * to be offered.
 */
package galvinix.desktop

import galvinix.app.sync.DirectoryStore
import galvinix.app.sync.SettingsSync
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncKinds
import galvinix.app.sync.SyncRepository
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopSyncDb
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DesktopSettingsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a damaged file is set aside and a fresh one written`() {
        val file = dir.resolve("settings.json")
        Files.writeString(file, "{ \"deviceId\": ")
        val settings = DesktopSettings(file) { "Desk" }
        // The damaged file could not be read, so a new 8-character device id is made, and the old
        // text is kept beside it as .bad.
        assertEquals(8, settings.deviceId.length)
        assertEquals("{ \"deviceId\": ", Files.readString(dir.resolve("settings.json.bad")))
        settings.syncFolder = "/sync"
        // Reloading reads the freshly written file, so the id and syncFolder both come back.
        val again = DesktopSettings(file) { "Desk" }
        assertEquals(settings.deviceId, again.deviceId)
        assertEquals("/sync", again.syncFolder)
    }

    @Test
    fun `settings changed on one device are offered to the other and taken`() = runBlocking {
        val one = DesktopSettings(dir.resolve("one/settings.json")) { "One" }
        val two = DesktopSettings(dir.resolve("two/settings.json")) { "Two" }
        val db = DesktopDatabase.open(dir.resolve("one/library.db"))
        val oneSync = SettingsSync(DesktopSettingsPort(one), one.deviceId)
        // Settings sync is switched on through SyncKinds for device one's engine only. Device
        // two's engine just peeks at the folder.
        val engine = SyncEngine(SyncRepository(DesktopSyncDb(db)), one.deviceId, one.deviceName, { SyncKinds(settings = true) }, oneSync)
        one.update { it.copy(defaultSpeed = 1.5f) }
        val folder = DirectoryStore(Files.createDirectories(dir.resolve("shared")).toFile())
        engine.sync(folder)
        db.close()

        val peek = SyncEngine(SyncRepository(DesktopSyncDb(DesktopDatabase.open(dir.resolve("two/library.db")))), two.deviceId, two.deviceName)
        val twoSync = SettingsSync(DesktopSettingsPort(two), two.deviceId)
        val offer = twoSync.offer(peek.peek(folder))!!
        assertEquals("One", offer.device)
        // Only defaultSpeed differs, so the offer counts one difference from device One.
        assertEquals(1, offer.differ)
        twoSync.choose(true, peek.peek(folder))
        assertEquals(1.5f, two.playback.value.defaultSpeed)
        // Once the setting is taken the two devices agree, so no offer is left, and device two's
        // settings ledger is no longer empty.
        assertNull(twoSync.offer(peek.peek(folder)))
        assertTrue(two.settingsLedger.isNotEmpty())
    }
}
