/*
 * Forwards each message string unchanged to the app's listenLog as a plain function value.
 */
package galvinix.desktop

internal class RelayListenLog(private val app: DesktopApp) : (String) -> Unit {
    override fun invoke(what: String) = app.listenLog(what)
}
