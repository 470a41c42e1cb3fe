package galvinix.app.share

/** Why a remembered library cannot be opened now. */
enum class Away { UNREACHABLE, NEEDS_CODE }
