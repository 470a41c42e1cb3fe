/*
 * Turns the app's suspending librariesChanged into a function value; each invoke awaits it.
 */
package galvinix.desktop

internal class LibrariesChangedRef(private val app: DesktopApp) : suspend () -> Unit {
    override suspend fun invoke() = app.librariesChanged()
}
