/*
 * Runs a stand-alone sharing check. It scans folder into a throw-away database, starts sharing on
 * one chosen port, prints the address and pairing code, then waits. Everything lives in a
 * temporary data folder. cleanUp closes sharing, the scope and the database, then deletes the
 * folder; it runs once, either from the finally or from a shutdown hook when the process is
 * stopped. The result is the exit status: 0 when wait returns, 1 when sharing did not start, and
 * 64 for a refused port.
 */
package galvinix.desktop

import galvinix.app.share.ShareAwake
import galvinix.app.share.ShareNetwork
import galvinix.app.share.ShareNote
import galvinix.app.share.SharingEngine
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncRepository
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopSyncDb
import galvinix.desktop.share.AddressChoice
import galvinix.desktop.share.DesktopShareNetwork
import galvinix.desktop.share.DesktopSharing
import galvinix.desktop.share.FileShareSecrets
import galvinix.desktop.share.JmdnsOpener
import galvinix.desktop.share.MdnsOpener
import galvinix.desktop.share.ShareParts
import galvinix.harvest.NativeProbe
import galvinix.harvest.Prober
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Inclusive on both ends: twelve ports, 47823 through 47834.
 */
val PROGRAM_PORTS = SharingEngine.PORTS

/**
 * wait receives the folder, host, port and code of the running check, and the function returns
 * only after wait does.
 */
fun shareCheck(
  folder: Path,
  port: Int,
  out: (String) -> Unit = ::println,
  prober: Prober = NativeProbe(),
  network: ShareNetwork = DesktopShareNetwork(),
  mdns: MdnsOpener = JmdnsOpener,
  wait: (ShareCheckRun) -> Unit = { Thread.currentThread().join() },
): Int {
  // The program's own ports are refused, as is anything outside 1024..65535.
  if (port in PROGRAM_PORTS || port !in 1024..<65536) {
    out("share-check: use a port of its own, not ${PROGRAM_PORTS.first}–${PROGRAM_PORTS.last} (the program's); for example --port 47900")
    // Nothing has been created yet, so this return needs no clean-up.
    return 64
  }
  // Library, server and code live in a throw-away data folder.
  val data = DataDir(Files.createTempDirectory("abz-share-check"))
  // With a SupervisorJob, one failing child coroutine does not cancel the scope or the other
  // children.
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  // The database lives in the temporary folder, so cleanUp must close it before the folder is
  // deleted.
  val db = DesktopDatabase.open(data.database)
  // port..port is a range holding just the chosen port, for example 47900..47900.
  val parts = ShareParts(
    network, { ShareAwake.None }, { FileShareSecrets(it.shareSecrets) }, port..port,
    echo = out,
    // Only the desktop network knows whether its address is a VPN's.
    tunnel = { (network as? DesktopShareNetwork)?.current()?.tunnel ?: false },
    mdns = mdns,
  )
  // The settings are read from the temporary folder, and the device id and name used below come
  // from them.
  val settings = DesktopSettings(data.settings)
  val sharing = DesktopSharing(db, data, settings, parts, scope)
  val closed = AtomicBoolean()
  // Runs at most once: from the finally below or from the shutdown hook.
  fun cleanUp() {
    // The compare-and-set lets only the first caller through, even if the finally and the exit
    // hook run at the same time.
    if (!closed.compareAndSet(false, true)) return
    // Each step is wrapped on its own so that one failure does not skip the rest; the folder is
    // removed last, after the database is closed.
    runCatching { sharing.close() }
    runCatching { scope.cancel() }
    runCatching { db.close() }
    runCatching { data.root.toFile().deleteRecursively() }
  }
  // Installed before the library is built, so the folder goes even if the scan fails.
  val shutdown = Thread(::cleanUp, "share-check-exit")
  // The hook is a separate thread, so stopping the process runs it while the main thread is still
  // blocked in wait.
  Runtime.getRuntime().addShutdownHook(shutdown)
  try {
    // The library uses the temporary database; its sync engine is given only the repository and
    // the device identity.
    val library = DesktopLibrary(
      db, data,
      SyncEngine(
        repo = SyncRepository(DesktopSyncDb(db)),
        deviceId = settings.deviceId,
        deviceName = settings.deviceName,
      ),
      prober,
    )
    // The root is added and then scanned, and the scan's result is the book count printed below.
    val books = runBlocking {
      val root = library.addRoot(folder)
      library.scan(root)
    }
    out("share-check: $books books, throw-away data folder, announced on the network (mDNS)")
    val started = runBlocking { sharing.switch(true) }
    if (!started) {
      // The engine's note tells why sharing did not start.
      out("not shared: ${
        when (sharing.engine.note.value) {
          ShareNote.NO_NETWORK -> "no network address"
          else -> "it could not start (see the line above)"
        }
      }")
      // The finally below still removes the data folder on this early return.
      return 1
    }
    // The state is read once, after a successful start, to get the host and port shown below.
    val running = sharing.engine.state.value
    // Suspends until the store gives its first code.
    val code = runBlocking { sharing.store.code.first() }
    // Host and port shown as one address.
    out("address: ${AddressChoice.shown(running.host, running.port)}")
    // A VPN's address may not be reachable from the local network.
    if (sharing.tunnel()) out("the address is a VPN's: other devices may not reach it")
    out("code: $code")
    out("Press Ctrl+C to stop.")
    // Blocks until the process is stopped; the default waits on this thread forever.
    wait(ShareCheckRun(data.root, running.host, running.port, code))
    // Reached only when wait returns; the default never does.
    return 0
  } finally {
    // The folder goes whatever happened.
    cleanUp()
    // Best effort: while the check runs as the exit hook itself, removing
    // it throws.
    runCatching { Runtime.getRuntime().removeShutdownHook(shutdown) }
  }
}
