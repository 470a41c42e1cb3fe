package galvinix.app.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One synced setting in the ledger: its [name], [value], when it last changed ([at]) and on which [device]. */
@Serializable
data class SyncSetting(val name: String, val value: JsonElement, val at: Long = 0, val device: String = "")
