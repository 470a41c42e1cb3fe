/*
 * The choices offered for how many of its own backups a device keeps.
 */
package galvinix.app.backup

/** How many of its own backups a device keeps in the backup folder. */
object BackupKeep {
    val CHOICES: List<Int> = listOf(1, 2, 3, 5, 10, 20)
}
