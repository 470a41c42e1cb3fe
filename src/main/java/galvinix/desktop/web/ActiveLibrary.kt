package galvinix.desktop.web

import galvinix.app.data.LibraryRepository
import galvinix.app.library.Library
import galvinix.desktop.DesktopApp

/**
 * Waits for the session to start, then answers the active library.
 */
suspend fun DesktopApp.active(): Library {
    // The active library is read only once the session has started.
    session.awaitStart()
    return libraries.active.value
}

/**
 * The active library's editor; a library without one is refused with 403.
 */
suspend fun DesktopApp.editor(): LibraryRepository = active().editor ?: throw ApiError(403, "desktop_failed")
