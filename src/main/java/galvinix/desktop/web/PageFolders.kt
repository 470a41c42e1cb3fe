package galvinix.desktop.web

import java.nio.file.Files
import java.nio.file.Path

/**
 * Roots are resolved once, at construction, so a folder created or mounted later isn't allowed
 * until a new instance is built.
 */
class PageFolders(allowed: List<Path>) {
    // The roots the user chose, reduced to what exists right now. Deduped.
    private val roots: List<Path> = allowed
        .mapNotNull { path -> runCatching { path.toRealPath() }.getOrNull() }
        .filter { Files.isDirectory(it) }
        .distinct()

    /** Resolves [path] to an allowed directory, or null when it isn't one. */
    fun resolve(path: String): Path? {
        if (path.isEmpty()) return null
        // Relative paths are refused so nothing resolves against the working directory, and
        // malformed strings yield null.
        val asked = runCatching { Path.of(path) }.getOrNull()
            ?.takeIf { it.isAbsolute } ?: return null
        // toRealPath collapses symlinks and `..` before the containment test, so a link can't point
        // somewhere the user never chose, and no `..` can climb out.
        val real = runCatching { asked.toRealPath() }.getOrNull() ?: return null
        // Path.startsWith compares whole name elements, so /books2 doesn't count as inside root
        // /books.
        return real.takeIf { Files.isDirectory(it) && roots.any { root -> it.startsWith(root) } }
    }

    /** Lists [path]'s directories, or the chosen roots when [path] is null. [path] must resolve. */
    fun list(path: String?): FolderListDto {
        if (path == null) {
            val chosen = roots.map { FolderDto(it.toString(), it.toString()) }
            return FolderListDto(path = null, up = false, parent = null, folders = chosen)
        }
        val here = resolve(path) ?: throw ApiError(400, "desktop_not_a_folder")
        // An unreadable folder lists as empty instead of failing the request.
        val subfolders = runCatching {
            Files.list(here).use { entries -> entries.filter { shown(it) }.toList() }
        }.getOrDefault(emptyList())
            .sortedBy { it.fileName.toString().lowercase() }
            .map { FolderDto(name = it.fileName.toString(), path = it.toString()) }
        return FolderListDto(
            path = here.toString(),
            up = true,
            // Never offer to climb out of the chosen roots: at a root the parent is null.
            parent = here.parent?.takeIf { here !in roots && roots.any { root -> it.startsWith(root) } }?.toString(),
            folders = subfolders,
        )
    }

    // A folder the picker shows: a directory whose name doesn't start with '.', '#' or '@'.
    private fun shown(p: Path): Boolean {
        val n = p.fileName.toString()
        return n.first() !in ".#@" && Files.isDirectory(p)
    }
}
