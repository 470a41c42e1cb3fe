package galvinix.app.share

/** Whether a library's sharer answers, as last checked. */
enum class Reach { CHECKING, REACHABLE, UNREACHABLE, NEEDS_CODE }
