/*
 * BackupRunner.load returns Newer or Damaged before taking its lock, so those change nothing.
 */
package galvinix.app.backup

/** How a load went; a refused one changed nothing. */
sealed class LoadResult {
    /** Loaded; [outcome] counts the records loaded, by table ("roots" for library folders added). */
    data class Loaded(val done: LoadDone, val outcome: Map<String, Int>) : LoadResult()

    /** Written by a newer program in a format this one does not read. */
    data class Newer(val meta: BackupMeta) : LoadResult()

    /**
     * The source could not be read as a backup.
     */
    data object Damaged : LoadResult()
}
