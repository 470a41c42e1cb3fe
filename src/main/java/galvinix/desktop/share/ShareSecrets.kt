/*
 * Store of string secrets keyed by kind; write accepts null and read may return null.
 */
package galvinix.desktop.share

import galvinix.desktop.DataDir

interface ShareSecrets {
    fun read(kind: String): String?

    fun write(
        kind: String,
        value: String?,
    )

    companion object {
        // A missing os.name becomes empty and so selects the file store; the prefix check is
        // case-sensitive.
        fun forSystem(dirs: DataDir, os: String = System.getProperty("os.name").orEmpty()): ShareSecrets =
            if (os.startsWith("Windows"))
                CredentialShareSecrets(dirs, WindowsCredentials)
            else
                FileShareSecrets(dirs.shareSecrets)
    }
}
