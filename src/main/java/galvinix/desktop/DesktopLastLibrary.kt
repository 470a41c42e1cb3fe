package galvinix.desktop

import galvinix.app.library.LastLibrary
import galvinix.desktop.share.SharePrefs

/**
 * The library last opened, remembered in the share prefs.
 */
class DesktopLastLibrary(private val settings: DesktopSettings) : LastLibrary {
    override suspend fun get(): String? = settings.share.value.lastLibrary

    /**
     * This updates only lastLibrary and keeps the other share prefs.
     */
    override suspend fun set(id: String) {
        settings.updateShare { it.copy(lastLibrary = id) }
    }
}
