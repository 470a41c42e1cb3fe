/*
 * Runs keyCheck against the system secret store for a data folder, and against a file store that
 * reports no store, checking the exit code and the line printed.
 */
package galvinix.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class KeyCheckTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `key-check writes, reads back and removes a secret beside the real key, and says when there is no store`() {
        val data = DataDir(dir)
        val lines = ArrayList<String>()
        assertEquals(0, keyCheck(checkStore(SecretStore.forSystem(data)), lines::add))
        assertEquals(listOf("key store: ok"), lines)
        // The check's own entry is gone again, and the real key was never written.
        assertEquals(0L, Files.list(dir).use { it.count() })

        // This file store reports no store on the system, so keyCheck exits with 1 and says so.
        assertEquals(1, keyCheck(FileSecretStore(data.openRouterKey) { false }, lines::add))
        assertEquals("key store: none on this system", lines.last())
    }
}
