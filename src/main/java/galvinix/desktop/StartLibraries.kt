package galvinix.desktop

import java.util.concurrent.CancellationException

/** Starts the library session; a failed start is logged instead of thrown. */
internal suspend fun DesktopApp.startLibraries() {
    try {
        session.start()
    } catch (e: CancellationException) {
        // Rethrown before the catch-all, which would otherwise log and swallow cancellation.
        throw e
    } catch (e: Throwable) {
        listenLog("the start of the libraries failed: ${e.javaClass.simpleName}")
    }
}
