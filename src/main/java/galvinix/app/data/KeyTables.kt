package galvinix.app.data

/** Tables keyed by `bookKey`, grouped by what happens to their rows when a book's key changes. */
object KeyTables {
    /**
     * The tables sync does not carry: their rows move to the new key as they are. The synced
     * marks move with the sync engine, which keeps the newer row where both keys have one.
     */
    val UNSYNCED: List<String> = listOf(
        "covers", "cover_choices", "descriptions", "description_choices", "description_attempts", "ratings",
        "received_progress",
    )
}
