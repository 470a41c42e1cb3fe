/*
 * Paired hold and release calls around a share; None makes both do nothing.
 */
package galvinix.app.share

/** Keeps the computer from sleeping while a library is shared. */
interface ShareAwake {
    fun hold()

    fun release()

    /** Keeps nothing awake. */
    companion object None : ShareAwake {
        override fun hold() {}

        override fun release() {}
    }
}
