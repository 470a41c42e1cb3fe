/*
 * Picks the stay-awake helper by OS name: names starting with Windows get the execution-state
 * call, and anything else gets the Linux one.
 */
package galvinix.desktop.share

import galvinix.app.share.ShareAwake

object DesktopShareAwake {
    fun forSystem(os: String = System.getProperty("os.name").orEmpty(), log: (String) -> Unit): ShareAwake =
        if (os.startsWith("Windows")) {
            WindowsShareAwake(WindowsShareAwake.Companion::setThreadExecutionState, log)
        } else {
            // Every other system.
            LinuxShareAwake(log = log)
        }
}
