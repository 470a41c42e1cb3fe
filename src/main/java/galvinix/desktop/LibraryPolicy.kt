/*
 * Each call asks the app's policy() anew; this class keeps no SearchPolicy itself.
 */
package galvinix.desktop

import galvinix.core.discover.SearchPolicy

internal class LibraryPolicy(private val app: DesktopApp) : () -> SearchPolicy {
    override fun invoke(): SearchPolicy = app.policy()
}
