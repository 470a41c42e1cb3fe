package galvinix.app.sync

/** One other device's readable file in the sync folder, as far as settings sync reads it. */
data class SyncState(
    val file: String,
    val deviceId: String,
    val deviceName: String,
    val exportedAt: Long,
    val settings: List<SyncSetting>,
)
