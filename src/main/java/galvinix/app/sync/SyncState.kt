package galvinix.app.sync

/** One other device's readable file in the sync folder, as far as settings sync reads it. */
data class SyncState(
    val deviceId: String,
    val deviceName: String,
    val settings: List<SyncSetting>,
)
