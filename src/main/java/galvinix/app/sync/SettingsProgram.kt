package galvinix.app.sync

/** The program whose settings a device file carries. */
enum class SettingsProgram { DESKTOP }
