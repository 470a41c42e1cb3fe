package galvinix.app.playback

/** Why playback was stopped from outside, shown once to the user. */
enum class PlayerNotice { LIBRARY_UNREACHABLE, LIBRARY_NEEDS_CODE, BOOK_GONE, REMOTE_FAILED }
