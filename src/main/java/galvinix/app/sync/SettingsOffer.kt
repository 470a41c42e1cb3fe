package galvinix.app.sync

/** Another device's settings waiting to be taken: its name, how many settings differ, and when the newest changed. */
data class SettingsOffer(val device: String, val differ: Int, val at: Long)
