/*
 * Keeps a ledger of synced settings in step with their values and merges other devices' ledgers
 * into them. record stamps changed values with the clock and this device, export gives the ledger
 * for this device's file, offer and choose settle a first disagreement by the user's answer, and
 * merge takes entries newer than ours. Each call reads values and ledger afresh through the port.
 */
package galvinix.app.sync

/**
 * Settings sync over the sync folder. Every synced setting has a ledger entry: its value, when it
 * last changed and where. The newest entry of a name wins; the first time a folder holds another
 * device's differing settings, the user chooses whose to keep ([offer], [choose]).
 */
class SettingsSync(
    private val port: SettingsPort,
    private val deviceId: String,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Writes the settings changed since the last record into the ledger; true if any did. */
    suspend fun record(): Boolean {
        val ledger = port.ledger().associateBy { it.name }
        // A name with no ledger entry counts as changed, so the first record stamps every setting.
        val changed = port.values().filter { (name, value) -> ledger[name]?.value != value }
        if (changed.isEmpty()) return false
        val at = now()
        // Changed entries replace those of the same name; names gone from values keep their
        // entries.
        port.saveLedger((ledger + changed.mapValues { (name, value) -> SyncSetting(name, value, at, deviceId) }).values.toList())
        return true
    }

    /** The ledger this device's file carries. */
    suspend fun export(): List<SyncSetting> {
        record()
        return port.ledger()
    }

    /** Another device's settings that differ from ours, or null when none do. */
    suspend fun offer(files: List<SyncState>): SettingsOffer? {
        val differing = differing(files)
        // The offer names the device of the newest differing entry, while differ counts every
        // differing name from any device.
        val newest = differing.values.maxByOrNull { it.first.at } ?: return null
        return SettingsOffer(newest.second, differing.size, newest.first.at)
    }

    /**
     * The user's answer: [take] the other devices' settings, or keep ours and stamp them now so
     * that they win on the next sync.
     */
    suspend fun choose(take: Boolean, files: List<SyncState>) {
        if (take) {
            adopt(differing(files).values.map { it.first })
        } else {
            record()
            val at = now()
            // Stamping every entry now makes ours newer than entries written before, so other
            // devices take ours on their next merge.
            port.saveLedger(port.ledger().map { it.copy(at = at, device = deviceId) })
        }
    }

    /** Takes every setting whose entry in [files] is newer than ours; gives how many changed. */
    suspend fun merge(files: List<SyncState>): Int {
        record()
        val ledger = port.ledger().associateBy { it.name }
        // Only entries strictly newer than ours are taken; a name missing from our ledger compares
        // against -1, so any entry of it wins.
        return adopt(differing(files).values.map { it.first }.filter { it.at > (ledger[it.name]?.at ?: -1) })
    }

    /** The newest entry of each synced name that differs from our value, with its device's name. */
    private suspend fun differing(files: List<SyncState>): Map<String, Pair<SyncSetting, String>> {
        val ours = port.values()
        val newest = HashMap<String, Pair<SyncSetting, String>>()
        for (file in files) {
            if (file.deviceId == deviceId) continue
            for (s in file.settings) {
                // Our own file and names this program does not have are skipped; per name the
                // entry with the latest at wins.
                if (s.name in ours && s.at > (newest[s.name]?.first?.at ?: -1)) newest[s.name] = s to file.deviceName
            }
        }
        // A newest entry equal to our value drops out, even when an older entry from another
        // device differs.
        return newest.filterValues { it.first.value != ours[it.first.name] }
    }

    /** Applies [entries] and keeps them in the ledger with the values as this program reads them back. */
    private suspend fun adopt(entries: List<SyncSetting>): Int {
        if (entries.isEmpty()) return 0
        port.apply(entries.associate { it.name to it.value })
        val values = port.values()
        // The value read back after apply is stored, so a program that keeps a value in another
        // form does not make the next record see a change.
        val taken = entries.associate { it.name to it.copy(value = values[it.name] ?: it.value) }
        port.saveLedger((port.ledger().associateBy { it.name } + taken).values.toList())
        return entries.size
    }
}
