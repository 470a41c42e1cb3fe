package galvinix.desktop

/** Refreshes the descriptions of the library; a failure is returned, not thrown. */
internal suspend fun DesktopApp.refreshDescriptions(): Result<Unit> =
    runCatching { repo.refreshDescriptions() }
