package galvinix.app.playback

/** One file the player plays: an absolute URI and the title it shows. */
data class PlayerItem(val uri: String, val title: String)
