package galvinix.desktop

import java.nio.file.Path

/**
 * What a running --share-check hands to its wait: the throw-away data
 * folder, the address it shares on and the code.
 */
class ShareCheckRun(
  val data: Path,
  val host: String,
  val port: Int,
  val code: String,
)
