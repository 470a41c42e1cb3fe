package galvinix.desktop

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Holds a lock file in the data folder so that a second instance can tell
 * the first one is running. The OS releases the lock when the process dies.
 */
class SingleInstance(private val dataDir: Path) {

  private var channel: FileChannel? = null
  private var lock: FileLock? = null

  /**
   * true when the lock is now held; false when someone else holds it.
   */
  fun acquire(): Boolean {
    Files.createDirectories(dataDir)
    // tryLock takes an exclusive lock, which needs the channel opened for WRITE.
    val ch = FileChannel.open(
      dataDir.resolve("galvinix.lock"),
      StandardOpenOption.CREATE, StandardOpenOption.WRITE,
    )
    // A lock already held within this JVM counts as busy too.
    val got = try {
      ch.tryLock()
    } catch (e: OverlappingFileLockException) {
      null
    } ?: run {
      // A lock held by another process gives null; the channel is closed so no handle stays open.
      ch.close()
      return false
    }
    channel = ch
    lock = got
    return true
  }

  fun release() {
    // Wrapped separately so the channel is still closed if releasing the lock fails.
    runCatching { lock?.release() }
    runCatching { channel?.close() }
    // Cleared so that a second release() does nothing.
    lock = null
    channel = null
  }
}
