package galvinix.desktop

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registered under the CoroutineExceptionHandler key, so it replaces any handler already in that
 * context.
 */
internal class DesktopAppExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    // Uncaught exceptions are printed, so failed work is not lost silently.
    override fun handleException(context: CoroutineContext, exception: Throwable) = exception.printStackTrace()
}
