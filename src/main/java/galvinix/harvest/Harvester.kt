/*
 * Builds a snapshot of one library folder in two passes: a walk that collects regular, non-hidden
 * files with their attributes, then a loop that classifies each by FileKind, probes audio through
 * ProbeCache or the Prober, and reads small text files. The cache is flushed after the loop even
 * when it stops early or throws, so probes already done are kept for the next scan.
 */
package galvinix.harvest

import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Lists every file under a library [folder] and probes its audio files, through [cache] so that
 * unchanged files are not probed again. Hidden files and folders (names starting with '.') and
 * links are left out.
 */
class Harvester(
    private val folder: Path,
    private val cache: ProbeCache,
    private val prober: Prober,
) {
    /**
     * The folder's [Snapshot], sorted by path. [progress] hears after each audio file how many of
     * how many are done; once [stop] says so, the files not yet reached are left out.
     */
    fun harvest(stop: () -> Boolean, progress: (done: Int, total: Int) -> Unit): Snapshot {
        val found = ArrayList<Pair<Path, BasicFileAttributes>>()
        // walkFileTree follows no symbolic links by default, so linked folders are not entered,
        // and a link to a file has isRegularFile false and is skipped.
        Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) =
                if (dir != folder && hidden(dir)) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile && !hidden(file)) found += file to attrs
                return FileVisitResult.CONTINUE
            }

            // An entry that cannot be read is left out rather than failing the scan.
            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        // total counts the audio files before any probing, so progress reports against a fixed
        // total even when stop cuts the loop short.
        val total = found.count { FileKind.of(it.first.fileName.toString()) == FileKind.AUDIO }
        var done = 0
        val entries = ArrayList<Snapshot.Entry>()
        try {
            for ((path, attrs) in found) {
                if (stop()) break
                // Relative paths join names with '/' whatever the platform separator, e.g.
                // a/b.mp3, and serve as the cache key too.
                val relPath = folder.relativize(path).joinToString("/")
                val size = attrs.size()
                val mtime = attrs.lastModifiedTime().toMillis()
                val kind = FileKind.of(path.fileName.toString())
                // A cached probe is used only when size and mtime match; otherwise the file is
                // probed and the result stored. progress counts cached and probed files alike.
                val audio = if (kind != FileKind.AUDIO) null else {
                    (cache.get(relPath, size, mtime) ?: prober.probe(path).also { cache.put(relPath, size, mtime, it) })
                        .also { progress(++done, total) }
                }
                // A small text file (a description beside the audio) is kept whole.
                val text = if (kind == FileKind.TEXT && size <= TEXT_LIMIT) String(Files.readAllBytes(path), Charsets.UTF_8) else null
                // Files of other kinds still get an entry, with null audio and null text.
                entries += Snapshot.Entry(relPath, kind, size, mtime, audio, text)
            }
        } finally {
            cache.flush()
        }
        // Sorted here because the walk order depends on the file system.
        return Snapshot(entries.sortedBy { it.relPath })
    }

    private fun hidden(p: Path) = p.fileName?.toString()?.startsWith(".") == true

    private companion object {
        const val TEXT_LIMIT = 64 * 1024
    }
}
