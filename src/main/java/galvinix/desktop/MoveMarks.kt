package galvinix.desktop

import galvinix.app.share.store.MarksMove
import galvinix.desktop.data.DesktopSyncDb

/** Moves the marks from the remote store into the sync database. */
internal suspend fun DesktopApp.moveMarks() {
    // The remote store is the source; a new DesktopSyncDb over db the target.
    MarksMove.run(remoteDb.remote(), DesktopSyncDb(db))
}
