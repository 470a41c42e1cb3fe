package galvinix.app.data

import androidx.room.Entity

/** Another device seen through sync. */
@Entity(tableName = "sync_devices", primaryKeys = ["deviceId"])
data class SyncDeviceEntity(
    val deviceId: String,
    val name: String,
    val seenAt: Long,
    val fileExportedAt: Long = 0,
    val fileSeenAt: Long = 0,
)
