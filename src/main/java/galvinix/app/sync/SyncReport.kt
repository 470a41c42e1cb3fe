/*
 * Holds the outcome of one sync for display and storage; SyncEngine builds it from a sync, and
 * failed marks a sync that threw.
 */
package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * What one sync did, kept in the settings as the last sync: when it ran ([at]), the names of
 * the other devices merged, how many records changed here, the books whose progress changed, and
 * the files it skipped or warns of. Every field but [at] has a default, so an older stored report
 * still reads.
 */
@Serializable
data class SyncReport(
    val at: Long,
    val devices: List<String> = emptyList(),
    val changed: Int = 0,
    val progressChanged: List<String> = emptyList(),
    /** Files that could not be read. */
    val damaged: List<String> = emptyList(),
    /** Devices whose file a newer version wrote; skipped. */
    val newer: List<String> = emptyList(),
    /** Devices whose file was written at a time ahead of this computer's clock. */
    val clockAhead: List<String> = emptyList(),
    val error: Error? = null,
) {
    /**
     * FOLDER: the folder could not be listed; WRITE: this device's own file could not be
     * written; LIBRARY: the folder lies inside a library folder; FAILED: the sync threw.
     */
    enum class Error { FOLDER, WRITE, LIBRARY, FAILED }

    companion object {
        /** A failed sync now, on top of the [last] report, whose lists it keeps. */
        fun failed(last: SyncReport?): SyncReport {
            // Reads the system clock directly, not SyncEngine's injected one.
            val now = System.currentTimeMillis()
            // Only at and error change; devices, counts and warning lists stay those of the last
            // report, and without one the result holds just the time and FAILED.
            return last?.copy(at = now, error = Error.FAILED) ?: SyncReport(now, error = Error.FAILED)
        }
    }
}
