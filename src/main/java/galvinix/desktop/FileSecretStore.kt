package galvinix.desktop

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

class FileSecretStore(
    val file: Path,
    private val protectable: (Path) -> Boolean = ::keepsOwnerOnly,
    ) : SecretStore {

    private val folder: Path
        get() = file.toAbsolutePath().parent

    /**
     * Availability is judged on the parent directory, not on the key file itself.
     */
    override val available: Boolean
        get() = protectable(folder)

    override val hint: String
        get() = "desktop_key_hint_file"

    @Synchronized
    override fun get(): String? {
        if (!available || !Files.isRegularFile(file)) return null
        // A key file left with broader permissions is tightened in
        // place before it is read.
        runCatching {
            val mode = Files.getPosixFilePermissions(file)
            if (mode != OWNER_ONLY) Files.setPosixFilePermissions(file, OWNER_ONLY)
        }
        // If tightening the permissions fails, the read still goes ahead. A read failure yields
        // null.
        return SecretStore.clean(runCatching { Files.readString(file) }.getOrNull())
    }

    @Synchronized
    override fun set(value: String?) {
        val clean = SecretStore.clean(value)
        // Clearing runs even when the store is unavailable, so a stored key can always be removed.
        if (clean == null) {
            Files.deleteIfExists(file)
            return
        }
        check(available) { "this system has no protected store" }

        Files.createDirectories(folder)

        // Create the file with the mode applied at open time: the key
        // must never exist even momentarily with broader permissions,
        // and tightening after the fact would leave exactly that window.
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        // A tmp file left by an interrupted write would make createFile below fail with
        // FileAlreadyExistsException.
        Files.deleteIfExists(tmp)
        try {
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(OWNER_ONLY))
            Files.writeString(tmp, clean)
            try {
                Files.move(
                    tmp, file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Same directory, so this does not really happen;
                // fall back rather than lose the user's key.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this finds nothing. After a failure it removes the partial
            // key.
            Files.deleteIfExists(tmp)
        }
    }

    private companion object {

        private val OWNER_ONLY: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-------")
    }
}
