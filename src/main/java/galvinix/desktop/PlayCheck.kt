/*
 * Builds a throwaway desktop library in a temporary directory, scans the given folder and drives a
 * DesktopPlayback through load, speed, seek and pause steps, printing timings and positions. Every
 * player call goes through playback.on. Positions are polled with short delays under timeouts, so
 * a stalled player prints a marker instead of hanging. FxPlayer is started before the try block
 * and shut down in finally, along with the database and the temporary directory.
 */
package galvinix.desktop

import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncRepository
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopSyncDb
import galvinix.desktop.player.DesktopPlayback
import galvinix.desktop.player.FxPlayer
import galvinix.harvest.NativeProbe
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Self-test of playback: scans a folder, plays the first book whose location
 * contains [part] with a [DesktopPlayback], and measures when the sound comes,
 * how closely the speeds hold and whether jumps (also across the border
 * between file 1 and 2) play on.
 */
fun playCheck(folder: Path, part: String): Unit = runBlocking {
    // A fresh temporary directory keeps the database and settings of this check apart from any
    // real ones.
    val data = DataDir(Files.createTempDirectory("abz-play-check"))
    val db = DesktopDatabase.open(data.database)
    val settings = DesktopSettings(data.settings)
    val library = DesktopLibrary(
        db = db, dirs = data,
        sync = SyncEngine(
            repo = SyncRepository(DesktopSyncDb(db)),
            deviceId = settings.deviceId,
            deviceName = settings.deviceName,
        ),
        prober = NativeProbe(),
    )
    FxPlayer.startup()
    try {
        val root = library.addRoot(folder)
        library.scan(root)
        // Takes the first emission of the books flow; if no location contains part, first throws
        // and finally still cleans up.
        val book = library.repo.books().first()
            .first { it.location.contains(part, ignoreCase = true) }
        // The book was just listed, so the lookup is expected to succeed; otherwise !! throws.
        val info = library.repo.bookOnce(book.bookKey)!!
        val files = info.orderedFiles
        println("== ${info.book.title}: ${files.size} files, ${"%.0f".format(info.book.durationSec)} s")

        val playback = DesktopPlayback(library.repo, settings)

        suspend fun pos() = playback.on { positionMs() }

        // Time from the load until the position reaches 300 ms.
        val start = System.nanoTime()
        playback.on { load(BookRef(LibraryId.LOCAL, info.book.bookKey), autoPlay = true) }
        // The loop itself yields Unit, so null only means the position stayed below 300 ms for the
        // whole 40 s.
        val started = withTimeoutOrNull(40_000) { while (pos() < 300L) delay(50) }
        println("   first sound after ${(System.nanoTime() - start) / 1_000_000} ms" +
            (if (started == null) " -- NOT STARTED" else ""))

        suspend fun measureRate(speed: Float) {
            // The 700 ms wait lets the new speed take hold before the measured window starts.
            playback.on { setSpeed(speed) }; delay(700)
            val from = pos()
            val t = System.nanoTime(); delay(6_000)
            val to = pos()
            // Position gained in ms divided by wall time in ms; for example, 10,800 ms gained over
            // 6,000 ms gives 1.800.
            val achieved = (to - from) / ((System.nanoTime() - t) / 1e6)
            println("   speed $speed: measured ${"%.3f".format(achieved)}")
        }

        suspend fun seekAndWait(target: Long, what: String) {
            val seekStart = System.nanoTime()
            playback.on { seek(target) }
            val moved = withTimeoutOrNull(10_000) {
                // Only a position from target+300 to target+5,000 counts, so a stale pre-seek
                // position does not pass; for target 600,000 that means 600,300 to 605,000.
                while (pos() < target + 300 || pos() > target + 5_000) {
                    delay(20)
                }
            }
            println("   $what: asked ${target / 1000.0} s, " +
                "playing on from there after ${(System.nanoTime() - seekStart) / 1_000_000} ms " +
                "(300 ms of it is audio), now at ${pos() / 1000.0} s" +
                (if (moved == null) " -- NOT MOVING" else ""))
        }

        measureRate(1.0f)
        measureRate(1.8f)
        playback.on { setSpeed(1.0f) }
        // 60 % of the duration in ms, since seconds × 1000 × 0.6 = × 600; 1,000 s gives 600,000.
        seekAndWait((info.book.durationSec * 600).roundToLong(), "seek to 60 %")
        if (files.size >= 2) {
            // The start offset of the second file is where file 1 ends.
            val boundary = (files[1].startOffsetSec * 1000).roundToLong()
            // Land just BEFORE the border and check both at once: that the
            // border plays and that the player crosses it.
            val crossStart = System.nanoTime()
            playback.on { seek(boundary - 2_000) }
            val crossed = withTimeoutOrNull(15_000) {
                // At speed 1.0, going from 2 s before the border to 0.5 s after it takes about
                // 2,500 ms.
                while (pos() < boundary + 500) delay(20)
            }
            println("   across the border of file 1 and 2 (at ${boundary / 1000.0} s): " +
                "from 2 s before it to 0.5 s after it in ${(System.nanoTime() - crossStart) / 1_000_000} ms " +
                "(2500 expected), now at ${pos() / 1000.0} s" +
                (if (crossed == null) " -- NOT CROSSED" else ""))
            // Playback is past the border here, so this target lies back inside file 1.
            seekAndWait(boundary - 5_000, "seek back over the border")
        }

        // After the pause the position must be stored.
        val before = pos()
        // The 500 ms wait gives the pause time to store progress before it is read.
        playback.on { pause() }; delay(500)
        val saved = library.repo.progressOnce(info.book.bookKey)?.positionMs
        println("   paused at ${before / 1000.0} s, saved ${saved?.let { it / 1000.0 }} s" +
            ", error: ${playback.controller.state.value.error}")
        playback.close()
    } finally {
        db.close()
        FxPlayer.shutdown()
        data.root.toFile().deleteRecursively()
    }
}
