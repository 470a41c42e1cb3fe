/*
 * Two optional abilities a desktop player can declare: a once-a-second check and a reopen on the
 * next play.
 */
package galvinix.desktop.player

/** A player that watches its media once a second, for a stream that stalls. */
interface Ticking {
    fun tick()
}

/** A player that can reopen its paused media at the same place when play is next asked for. */
interface Reopening {
    fun reopenAtNextPlay()
}
