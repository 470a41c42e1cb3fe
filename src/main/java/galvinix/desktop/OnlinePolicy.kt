/*
 * Like LibraryPolicy, each call returns whatever app.policy() gives at that moment.
 */
package galvinix.desktop

import galvinix.core.discover.SearchPolicy

internal class OnlinePolicy(private val app: DesktopApp) : () -> SearchPolicy {
    override fun invoke(): SearchPolicy = app.policy()
}
