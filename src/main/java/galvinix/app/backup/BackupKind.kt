package galvinix.app.backup

/** Who asked for a backup: the user ([HAND]) or the plan ([SCHEDULED]), which skips unchanged data. */
enum class BackupKind { HAND, SCHEDULED }
