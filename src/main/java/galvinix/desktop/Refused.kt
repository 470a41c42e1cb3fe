package galvinix.desktop

/** A request the program turns down; [key] names the text that tells the user why. */
class Refused(val key: String, message: String) : Exception(message)
