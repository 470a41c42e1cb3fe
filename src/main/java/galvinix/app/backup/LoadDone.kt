package galvinix.app.backup

/** What a load or its undo changed that the program shows elsewhere: books' progress, and library folders. */
data class LoadDone(val progressChanged: Collection<String>, val librariesAdded: Boolean)
