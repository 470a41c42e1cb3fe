/*
 * BackupRunner.preview fills these from a read backup without touching the library.
 */
package galvinix.app.backup

/** What a backup holds, before it is loaded. */
sealed class PreviewResult {
    data class Ok(val preview: BackupPreview) : PreviewResult()

    /**
     * Carries only the meta, since newer data is not read.
     */
    data class Newer(val meta: BackupMeta) : PreviewResult()

    data object Damaged : PreviewResult()
}

/**
 * A readable backup: an [oldExport] holds only what sync carries. [syncedDefault] is whether that
 * group is loaded by default (not while a sync folder brings it back anyway); [missingBooks] and
 * [missingFolders] are what it names that is not here.
 */
data class BackupPreview(
    val meta: BackupMeta,
    val oldExport: Boolean,
    val counts: BackupCounts,
    val syncedDefault: Boolean,
    val missingBooks: Int,
    val missingFolders: List<String>,
)

/**
 * Rows per group: picks are the three choice tables, and stars are own_ratings.
 */
data class BackupCounts(val covers: Int, val descriptions: Int, val picks: Int, val stars: Int)
