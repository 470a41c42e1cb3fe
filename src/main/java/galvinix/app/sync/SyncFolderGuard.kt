package galvinix.app.sync

/** Keeps the sync folder and the library folders apart. */
object SyncFolderGuard {
    /**
     * Whether [folder] is one of [libraries] or lies inside one. All are folder URIs without a
     * trailing `/` (a filesystem root keeps its own).
     */
    fun insideLibrary(folder: String, libraries: List<String>): Boolean =
        libraries.any { folder == it || folder.startsWith(if (it.endsWith('/')) it else "$it/") }
}
