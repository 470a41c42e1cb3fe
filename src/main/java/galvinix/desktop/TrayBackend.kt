package galvinix.desktop

import galvinix.desktop.web.PlayerDto

/** The seam between [Tray] - which decides which way is in use and survives a failure of either one - and
 *  the two ways themselves. It lets that choice and that fall-back be verified on a box whose AWT has no
 *  tray at all. */
interface TrayBackend {
    /** Put it on screen. false means the user cannot see it, and the caller must not pretend otherwise. */
    fun show(): Boolean
    /**
     * A null state means nothing is loaded.
     */
    fun update(p: PlayerDto?)
    /**
     * Tray catches whatever this throws, so it never reaches Tray's callers.
     */
    @Throws(InterruptedException::class)
    fun remove()
}
