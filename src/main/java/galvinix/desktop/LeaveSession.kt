package galvinix.desktop

import galvinix.app.library.Library

/** Leaves the playback when a library is left. */
internal suspend fun DesktopApp.leaveSession(library: Library) {
    playback.leave()
}
