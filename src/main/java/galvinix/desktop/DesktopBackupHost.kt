/*
 * Adapts the backup machinery to the desktop by reading and writing its state through
 * DesktopSettings and DesktopLibrary: library roots and their drive labels, the book queue,
 * retention count, last status and print, and last scheduled time. place() works out the target
 * folder, and folder() builds on it, refusing a target inside a library or one that cannot be
 * reached before returning a directory-backed folder. The hold factory is called again on every
 * awaitSyncIdle, so each wait uses whatever SyncHold it returns at that moment.
 */
package galvinix.desktop

import galvinix.app.backup.BackupFolder
import galvinix.app.backup.BackupHost
import galvinix.app.backup.BackupStatus
import galvinix.app.backup.DirectoryBackupFolder
import galvinix.app.backup.SyncHold
import galvinix.app.data.LibraryRepository
import galvinix.app.data.RootEntity
import galvinix.app.sync.SyncKinds
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The desktop's [BackupHost]: backups go to the folder the user picked, or else to a
 * [DEFAULT] folder inside the sync folder.
 */
class DesktopBackupHost(
    private val settings: DesktopSettings,
    private val library: DesktopLibrary,
    private val hold: () -> SyncHold,
) : BackupHost {
    private val repo: LibraryRepository get() = library.repo

    override val deviceId: String get() = settings.deviceId
    override val deviceName: String get() = settings.deviceName
    override val program = "desktop"

    /**
     * Takes only the first value the roots flow emits, a snapshot rather than a live subscription.
     */
    override suspend fun folders(): List<RootEntity> = repo.roots().first()

    override suspend fun volumeLabel(root: RootEntity): String? = withContext(Dispatchers.IO) {
        DriveLabel.of(root.treeUri)
    }

    override suspend fun bookQueue(): List<String> = settings.playback.value.bookQueue

    override suspend fun setBookQueue(keys: List<String>) {
        settings.update { it.copy(bookQueue = keys) }
    }

    /** The folder backups will be written to, whether it lies in the sync folder, and whether it sits inside the library. */
    suspend fun place(): Place {
        val explicit = settings.backupFolder
        val sync = settings.syncFolder
        // An explicit folder always wins and counts as not in sync, even if it lies inside the
        // sync folder. With no explicit folder and sync folder "/s", the target is "/s/backups"
        // and inSync is true.
        val (inSync, target) = if (explicit != null) {
            false to Path.of(explicit)
        } else {
            // With neither folder set there is no path, and insideLibrary keeps its default of
            // false.
            if (sync == null) return Place(inSync = false, path = null)
            true to Path.of(sync).resolve(DEFAULT)
        }
        return Place(inSync = inSync, path = target, insideLibrary = library.insideLibrary(target))
    }

    override suspend fun folder(): BackupFolder? {
        val place = place()
        val target = place.path ?: return null
        if (place.insideLibrary) {
            throw IOException("the backup folder lies inside a library folder")
        }
        // Inside a sync folder only the sync folder itself has to exist.
        val reachable = withContext(Dispatchers.IO) {
            // A target in the sync folder may not exist yet, so only its parent is checked; an
            // explicit target must itself already be a directory.
            Files.isDirectory(if (place.inSync) target.parent else target)
        }
        if (!reachable) throw IOException("the backup folder cannot be reached")
        return DirectoryBackupFolder(target.toFile())
    }

    data class Place(val inSync: Boolean, val path: Path?, val insideLibrary: Boolean = false)

    override suspend fun keep(): Int = settings.backupKeep

    override suspend fun lastPrint(): String? = settings.backupPrint

    override suspend fun setLast(status: BackupStatus, print: String?) =
        settings.setBackupLast(status, print)

    override suspend fun lastScheduledAt(): Long = settings.backupLastScheduled

    override suspend fun setLastScheduledAt(at: Long) {
        settings.backupLastScheduled = at
    }

    /**
     * With no sync folder set this returns null, whatever kinds the app settings hold.
     */
    override suspend fun syncKinds(): SyncKinds? =
        if (settings.syncFolder == null) null else settings.app.value.syncKinds()

    override suspend fun awaitSyncIdle() {
        hold().awaitIdle()
    }

    companion object {
        const val DEFAULT = "backups"
    }
}
