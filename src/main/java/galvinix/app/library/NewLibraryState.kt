package galvinix.app.library

/** Where the questions for a new library stand: none, waiting for its scan, or asking. */
enum class NewLibraryState { NONE, WAITING, ASKING }
