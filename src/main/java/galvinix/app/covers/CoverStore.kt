/*
 * Keeps cover images as randomly named files in one folder. save writes a temporary file, moves it
 * into place atomically and returns the absolute path that cover rows store; delete removes only
 * files lying directly in that folder.
 */
package galvinix.app.covers

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * The cover image files the program keeps, in [dir] (made when the first one is saved). A file is
 * written as `<name>.tmp` and then moved into place, so a stopped write leaves only a `.tmp`.
 */
class CoverStore(private val dir: File) {
    /** Saves [bytes] of the image [type] (a MIME type) and gives the file's absolute path. */
    fun save(bytes: ByteArray, type: String): String {
        Files.createDirectories(dir.toPath())
        // Any type not listed, image/jpeg included, gets the jpg extension.
        val ext = when (type) {
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "image/bmp" -> "bmp"
            else -> "jpg"
        }
        // A fresh UUID for each save gives every save its own file, even for the same picture.
        val file = dir.toPath().toAbsolutePath().resolve("${UUID.randomUUID()}.$ext")
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        Files.write(tmp, bytes)
        // ATOMIC_MOVE makes the file appear whole or not at all; where the file system cannot move
        // atomically, Files.move throws and the .tmp stays behind.
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE)
        return file.toString()
    }

    /** Deletes a stored image by its path; a path outside the store is left alone (false). */
    fun delete(path: String): Boolean {
        // Normalizing removes dot-dot parts, so the check compares where the path really points.
        val file = File(path).absoluteFile.toPath().normalize()
        // A file in a subfolder or outside the store gives false, and so does a missing file.
        return file.parent == dir.absoluteFile.toPath().normalize() && Files.deleteIfExists(file)
    }
}
