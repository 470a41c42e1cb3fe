package galvinix.desktop

import java.util.concurrent.CancellationException

/**
 * Records a change of the settings and requests a sync when the change was recorded and settings
 * sync is on. A failing record is logged and does not fail the caller.
 */
internal suspend fun DesktopApp.recordSettingsChange() {
    val recorded = try {
        settingsSync.record()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        System.err.println(
            "settings sync: recording a change of the settings failed " +
                "(${e.javaClass.simpleName})",
        )
        // A failed record counts as not recorded, so no sync is requested.
        false
    }
    if (recorded && settings.app.value.syncSettings) jobs.requestSync()
}
