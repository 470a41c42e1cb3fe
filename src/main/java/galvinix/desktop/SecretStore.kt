package galvinix.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID

/** Stores the OpenRouter API key, in the Windows credential store on Windows and in a file elsewhere. */
interface SecretStore {
  companion object {
    fun forSystem(dirs: DataDir): SecretStore {
      // A missing os.name counts as non-Windows, so the file store is used.
      val os = System.getProperty("os.name") ?: ""
      return if (os.startsWith("Windows")) WindowsCredentialStore(target(dirs)) else FileSecretStore(dirs.openRouterKey)
    }

    fun target(dirs: DataDir): String = "galvinix:openrouter:${folderHash(dirs)}"

    /** Stable, readable credential identity without exposing the user's path. */
    fun folderHash(dirs: DataDir): String {
      // The real path is used when the folder exists, so links to one folder share a target.
      val root = dirs.root.toAbsolutePath().normalize().let { if (Files.exists(it)) it.toRealPath() else it }
      val digest = MessageDigest.getInstance("SHA-1").digest(root.toString().toByteArray())
      // Twelve hex characters, the first six bytes of the SHA-1.
      return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(12)
    }

    /**
     * Null, empty or whitespace-only values become null.
     */
    fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
  }

  val available: Boolean
  val hint: String get() = "desktop_key_hint"
  fun get(): String?
  fun set(value: String?)
}

/**
 * Whether [folder]'s volume can carry POSIX permissions. The volume of the
 * nearest existing ancestor is probed, since [folder] may not exist yet.
 */
fun keepsOwnerOnly(folder: Path): Boolean {
    var at = folder.toAbsolutePath()
    // Climb to the nearest existing ancestor. A path whose chain of parents has no existing entry
    // yields false.
    while (!Files.exists(at)) at = at.parent ?: return false
    // Any failure while probing the volume counts as no POSIX support.
    return runCatching { Files.getFileStore(at).supportsFileAttributeView("posix") }
        .getOrDefault(false)
}

/**
 * A throwaway store next to the real one, so a probe never writes over the
 * real credential.
 */
fun checkStore(store: SecretStore): SecretStore = when (store) {
    is WindowsCredentialStore -> WindowsCredentialStore(target = "${store.target}:check")
    is FileSecretStore -> FileSecretStore(store.file.resolveSibling("${store.file.fileName}.check"))
    else -> store
}

/**
 * Verify a key store end to end: write, read back, remove. Returns 0 on
 * success and 1 otherwise; the value itself never appears in the output.
 */
fun keyCheck(store: SecretStore, out: (String) -> Unit): Int {
    if (!store.available) {
        out("key store: none on this system")
        return 1
    }
    // A fresh random value each run, so a value left over from an earlier check cannot pass as
    // read back.
    val value = "check-${UUID.randomUUID()}"
    return try {
        store.set(value)
        val back = store.get()
        store.set(null)
        // Removal is only proven by reading back null after clearing.
        val gone = store.get() == null
        if (back == value && gone) {
            out("key store: ok")
            0
        } else {
            out("key store: WRONG (read back: ${back == value}, removed: $gone)")
            1
        }
    } catch (e: Exception) {
        // Best effort on the way out so a failed check does not leave junk.
        runCatching { store.set(null) }
        // Only the exception's class name and message are printed, never the value written.
        out("key store: failed (${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""})")
        1
    }
}
