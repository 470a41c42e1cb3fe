package galvinix.app.playback

/** One file the player plays, by its absolute URI. */
data class PlayerItem(val uri: String)
