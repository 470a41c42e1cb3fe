package galvinix.app.share

/** Why a running share ended, as logged and told to its listeners. */
enum class ShareEnd { TURNED_OFF, PROGRAM_ENDED, LEFT_NETWORK }
