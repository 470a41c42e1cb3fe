package galvinix.desktop

import java.nio.file.Files
import java.security.MessageDigest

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
