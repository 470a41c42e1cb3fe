package galvinix.app.share

/** Why sharing is not running although it was asked to; shown beside the switch. */
enum class ShareNote { NO_NETWORK, LEFT_NETWORK, FAILED }
