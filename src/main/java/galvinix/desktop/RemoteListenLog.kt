/*
 * Like RelayListenLog, passes each message string straight to the app's listenLog.
 */
package galvinix.desktop

internal class RemoteListenLog(private val app: DesktopApp) : (String) -> Unit {
    override fun invoke(what: String) = app.listenLog(what)
}
