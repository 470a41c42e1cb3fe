/*
 * Gives BackupRunner the device identity, the stored backup settings and status, the library
 * folders and the book queue, and lets it wait out a running sync.
 */
package galvinix.app.backup

import galvinix.app.data.RootEntity
import galvinix.app.sync.SyncKinds

/** What a [BackupRunner] needs of the program it runs in: its device, settings and folders. */
interface BackupHost {
    /**
     * Goes into each backup's file name, so pruning touches only this device's files.
     */
    val deviceId: String
    val deviceName: String
    val program: String

    /** The library folders, backed up by path and volume label. */
    suspend fun folders(): List<RootEntity>

    suspend fun volumeLabel(root: RootEntity): String?

    suspend fun bookQueue(): List<String>

    suspend fun setBookQueue(keys: List<String>)

    /** Where backups go; null when none is set. Throws an IOException when it cannot be used. */
    suspend fun folder(): BackupFolder?

    suspend fun keep(): Int

    /** The print of the data the last backup held. */
    suspend fun lastPrint(): String?

    suspend fun setLast(status: BackupStatus, print: String?)

    /**
     * BackupSchedule compares this with the plan's latest slot, and run stamps it after a saved or
     * skipped backup.
     */
    suspend fun lastScheduledAt(): Long

    suspend fun setLastScheduledAt(at: Long)

    /** What the sync folder carries; null without one. */
    suspend fun syncKinds(): SyncKinds?

    /** Waits while a sync runs. */
    suspend fun awaitSyncIdle()
}
