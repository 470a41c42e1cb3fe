package galvinix.desktop

/**
 * What closing the window means while a download runs.
 */
enum class OnClose { KEEP, PAUSE }
