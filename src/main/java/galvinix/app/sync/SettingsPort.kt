/*
 * The port through which SettingsSync reaches one program's settings and its ledger of SyncSetting
 * entries.
 */
package galvinix.app.sync

import kotlinx.serialization.json.JsonElement

/** How settings sync reads and writes a program's settings and its ledger. */
interface SettingsPort {
    val program: SettingsProgram

    /** The synced settings' current values by name. */
    suspend fun values(): Map<String, JsonElement>

    /** Takes the given values over the current ones. */
    suspend fun apply(values: Map<String, JsonElement>)

    /** The ledger last saved. */
    suspend fun ledger(): List<SyncSetting>

    /**
     * SettingsSync always passes the whole ledger here.
     */
    suspend fun saveLedger(ledger: List<SyncSetting>)
}
