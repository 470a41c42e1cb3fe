package galvinix.desktop

/**
 * A request the program turns down; [key] names the text that tells the user why. Being an
 * [IllegalArgumentException], the command line prints its message and a sync reports the folder.
 */
class Refused(val key: String, message: String) : IllegalArgumentException(message)
