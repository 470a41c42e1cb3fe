package galvinix.desktop

import galvinix.app.sync.SyncReport
import galvinix.app.sync.SyncRun
import java.nio.file.Path
import kotlin.jvm.internal.Ref

// Opens the store in folder and syncs it under SyncRun's guard.
internal suspend fun Jobs.syncReport(folder: Path): SyncReport =
    SyncRun.guarded(settings.lastSync, {}, { store(folder) }) { opened ->
        chooseIfAlone(opened)
        engine.sync(opened)
    }

/**
 * Writes the result into the ref so the caller can read it afterwards.
 */
internal suspend fun Jobs.syncNowBody(report: Ref.ObjectRef<SyncReport>) {
    report.element = syncBody()
}
