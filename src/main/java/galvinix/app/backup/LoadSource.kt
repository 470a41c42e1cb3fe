package galvinix.app.backup

import java.io.InputStream

/** Where a backup to load comes from: a file of the backup folder, or one the user picked. */
sealed class LoadSource {
    data class InFolder(val name: String) : LoadSource()

    class Picked(val open: () -> InputStream) : LoadSource()
}
