package galvinix.app.data

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** A deletion that sync carries to other devices: what [kind] of row, which [id], and when. */
@Serializable
@Entity(tableName = "sync_tombstones", primaryKeys = ["kind", "id"])
data class SyncTombstoneEntity(val kind: String, val id: String, val at: Long)
