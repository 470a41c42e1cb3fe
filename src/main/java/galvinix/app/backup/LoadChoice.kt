package galvinix.app.backup

/** The groups of a backup to load: covers, descriptions, picks with stars, and what sync carries. */
data class LoadChoice(val covers: Boolean, val descriptions: Boolean, val picks: Boolean, val synced: Boolean)
