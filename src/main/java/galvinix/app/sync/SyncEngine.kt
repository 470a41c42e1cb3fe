/*
 * Runs one folder sync: reads the other devices' files through a SyncStore, merges them into the
 * database through SyncRepository in one transaction, merges settings when enabled, writes this
 * device's file and returns a SyncReport. synced keeps a fingerprint of the folder after the sync
 * for comparison with a later print. adoptOldKeys separately moves marks when a scan gives a book
 * a new key.
 */
package galvinix.app.sync

import galvinix.app.data.AudioFileEntity
import java.io.IOException

/**
 * Folder sync: each device writes one file of its own into the sync folder and merges every other
 * device's file into its database ([sync]). What it exchanges is [kinds] at the time of the sync;
 * settings travel only with a [settings] sync. Files it does not own in the folder are left alone.
 *
 * @param now the clock of the reports and of this device's file.
 */
class SyncEngine(
    private val repo: SyncRepository,
    private val deviceId: String,
    private val deviceName: String,
    private val kinds: suspend () -> SyncKinds = { SyncKinds() },
    private val settings: SettingsSync? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** The folder's [print] right after the last sync; null before the first. */
    @Volatile
    var synced: String? = null
        // Set only at the end of sync; @Volatile lets other threads read it.
        private set

    /**
     * Merges the other devices' files, then writes this device's own. An unreachable folder gives
     * a FOLDER report, a failed write of the own file a WRITE one; unreadable files and files of a
     * newer version are listed and skipped.
     */
    suspend fun sync(store: SyncStore): SyncReport {
        // This reading stamps the report, each seen call and the clock-ahead limit; the own file's
        // exportedAt takes a later reading.
        val at = now()
        val read = try {
            read(store)
        } catch (e: IOException) {
            return SyncReport(at, error = SyncReport.Error.FOLDER)
        } catch (e: SecurityException) {
            return SyncReport(at, error = SyncReport.Error.FOLDER)
        }
        // One kinds value serves the merge, the export and the settings step, so a change of kinds
        // during the sync cannot split them.
        val kinds = kinds()
        var changed = 0
        val progress = LinkedHashSet<String>()
        // Merge and export share one transaction, so the exported file already holds the merged
        // rows.
        var own = repo.transaction {
            for (file in read.files) {
                val merged = repo.merge(file, kinds)
                changed += merged.changed
                progress += merged.progress
                repo.seen(file, at)
            }
            repo.export(SyncFile(deviceId = deviceId, deviceName = deviceName, exportedAt = now(), kinds = kinds))
        }
        // Settings run outside the transaction; export records current values first, so the
        // written ledger includes merged settings.
        if (kinds.settings && settings != null) {
            changed += settings.merge(read.files.map(::state))
            own = own.copy(settings = settings.export())
        }
        // Only an IOException counts as a failed write; other exceptions leave sync.
        val wrote = try {
            store.write(SyncFile.name(deviceId), SyncFile.encode(own))
            true
        } catch (e: IOException) {
            false
        }
        // Taken after our write, so our own new file is part of the fingerprint.
        synced = print(store)
        // A file exported more than two minutes after at names its device in clockAhead.
        return SyncReport(
            at,
            devices = read.files.map(::name),
            changed = changed,
            progressChanged = progress.toList(),
            damaged = read.damaged,
            newer = read.newer,
            clockAhead = read.files.filter { it.exportedAt > at + CLOCK_SLACK_MS }.map(::name),
            error = if (wrote) null else SyncReport.Error.WRITE,
        )
    }

    /** The other devices' readable files, for settings sync. Throws when the folder cannot be read. */
    fun peek(store: SyncStore): List<SyncState> = read(store).files.map(::state)

    /** A cheap fingerprint of the device files (names, sizes, times); null when the folder cannot be listed. */
    fun print(store: SyncStore): String? = try {
        // Sorting by name makes the string independent of listing order; each line reads name,
        // size and modified time.
        store.list().filter { SyncFile.isDeviceFile(it.name) }.sortedBy { it.name }
            .joinToString("\n") { "${it.name} ${it.size} ${it.modified}" }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }

    /**
     * Before a scan stores its books: a new book key whose files a stored book of another key
     * holds takes that book's marks over ([books] maps each new key to its files).
     */
    suspend fun adoptOldKeys(books: Map<String, List<AudioFileEntity>>) {
        // An old key moves to a new one when one of the new book's files is stored under it, it
        // differs from the new key and no new book uses it; distinctBy keeps the first new key for
        // an old key whose files split across books.
        val keys = repo.keysByUri()
        val moves = books.flatMap { (new, files) ->
            files.mapNotNull { keys[it.uri] }.filter { it != new && it !in books }.map { it to new }
        }.distinctBy { it.first }
        if (moves.isEmpty()) return
        repo.transaction { for ((old, new) in moves) repo.moveKey(old, new) }
    }

    private class Read(val files: List<SyncFile>, val damaged: List<String>, val newer: List<String>)

    private fun read(store: SyncStore): Read {
        val files = ArrayList<SyncFile>()
        val damaged = ArrayList<String>()
        val newer = ArrayList<String>()
        for (entry in store.list()) {
            val name = entry.name
            // Our own file name is skipped before reading; a file carrying our device id under
            // another name is dropped after decoding.
            if (!SyncFile.isDeviceFile(name) || name == SyncFile.name(deviceId)) continue
            try {
                val file = SyncFile.decode(store.read(name))
                // A newer format goes to newer, not damaged.
                if (file == null) newer += name else if (file.deviceId != deviceId) files += file
            } catch (e: IOException) {
                damaged += name
            } catch (e: IllegalArgumentException) {
                // Malformed JSON and missing fields are SerializationExceptions, which are IllegalArgumentExceptions.
                damaged += name
            }
        }
        return Read(files, damaged, newer)
    }

    private fun name(file: SyncFile) = file.deviceName.ifBlank { file.deviceId }

    private fun state(file: SyncFile) =
        SyncState(file.deviceId, name(file), file.settings)

    private companion object {
        /** How far a file's time may lie ahead of this clock before its device is named. */
        const val CLOCK_SLACK_MS = 2 * 60_000L
    }
}
