package galvinix.desktop

import galvinix.app.sync.SyncKinds

/**
 * The sync kinds from the app settings. Until the settings choice was made, the fourth kind is
 * switched off.
 */
internal suspend fun DesktopApp.engineKinds(): SyncKinds {
    val kinds = settings.app.value.syncKinds()
    // Only the returned kinds lose settings; the settings value itself is unchanged.
    return if (settings.settingsChosen) kinds else kinds.copy(settings = false)
}
