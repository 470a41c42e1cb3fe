/*
 * Tests backups against a real desktop database in a temporary folder: a backup is written, the
 * data is changed, and loading the backup has to restore the saved values until undo puts the
 * changed ones back. It also checks the refusal of damaged and newer backups, when daily and
 * weekly plans fall due, that unchanged data skips a run, that old backups are pruned to keep, and
 * that SyncHold defers a sync until its hold ends. The fake Host keeps queue, print and scheduled
 * in memory, and runner reads the mutable clock field, so tests move time by changing clock.
 */
package galvinix.app.backup

import galvinix.app.data.CoverEntity
import galvinix.app.data.LibraryRepository
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RootEntity
import galvinix.app.sync.SyncKinds
import galvinix.desktop.data.DesktopDatabase
import java.io.File
import java.nio.file.Path
import java.time.DayOfWeek
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class BackupRunnerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy so that the database opens only after JUnit has set dir.
     */
    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    private val repo by lazy { LibraryRepository(db.library()) }
    private val backups by lazy { dir.resolve("backups").toFile() }
    private val covers by lazy { dir.resolve("covers").toFile() }
    /**
     * Milliseconds handed to the runner as its clock; tests move it forward by hand.
     */
    private var clock = 1_000L
    private val host = Host()
    private val runner by lazy { BackupRunner(host, repo, covers, "1.0") { clock } }

    @AfterTest
    fun close() = db.close()

    /**
     * Finds a Saved result's file in the backups folder by the name BackupZip gives this device
     * and time.
     */
    private fun written(saved: BackupResult.Saved) = File(backups, BackupZip.name(host.deviceId, saved.at))

    /**
     * Fake host: folders come from the real repository, the backup folder is the temporary backups
     * directory, two backups are kept, sync kinds are null and waiting for sync returns at once.
     */
    private inner class Host : BackupHost {
        override val deviceId = "dev"
        override val deviceName = "Laptop"
        override val program = "desktop"
        // Starts with book a so that a backup records a queue; a test empties it later to see the
        // load restore it.
        var queue = listOf("a")
        var print: String? = null
        var scheduled = 0L

        override suspend fun folders(): List<RootEntity> = repo.roots().first()
        override suspend fun volumeLabel(root: RootEntity): String? = null
        override suspend fun bookQueue() = queue
        override suspend fun setBookQueue(keys: List<String>) { queue = keys }
        override suspend fun folder(): BackupFolder = DirectoryBackupFolder(backups)
        override suspend fun keep() = 2
        override suspend fun lastPrint() = print
        override suspend fun setLast(status: BackupStatus, print: String?) { this.print = print }
        override suspend fun lastScheduledAt() = scheduled
        override suspend fun setLastScheduledAt(at: Long) { scheduled = at }
        override suspend fun syncKinds(): SyncKinds? = null
        override suspend fun awaitSyncIdle() {}
    }

    @Test
    fun `a backup loads back what changed since, and the load is undone`() = runBlocking {
        // Sets up state A: a cover file with known text, progress at 5 000 ms and speed 1.25, a
        // rating of 4 and one library folder, then backs it up.
        val image = File(covers.apply { mkdirs() }, "a.jpg").apply { writeText("jpeg") }
        repo.addCover(CoverEntity(bookKey = "a", kind = "downloaded", path = image.path, addedAt = 1))
        repo.saveProgress(ProgressEntity("a", 5_000, 1, 1.25f, false, 1))
        repo.setOwnRating("a", 4, 1)
        val library = dir.resolve("lib").toFile().apply { mkdirs() }
        val rootId = repo.addRoot(library.toURI().toString().trimEnd('/'), "lib")
        val saved = written(assertIs<BackupResult.Saved>(runner.backUp(BackupKind.HAND)))

        // Changes every backed-up item into state B, removing the cover, its file, the folder and
        // the queue.
        repo.saveProgress(ProgressEntity("a", 9_000, 2, 1f, false, 2))
        repo.setOwnRating("a", 1, 2)
        repo.deleteCover(repo.coversOnce("a").single().id)
        image.delete()
        repo.removeRoot(rootId)
        host.queue = emptyList()

        val source = LoadSource.InFolder(saved.name)
        val preview = assertIs<PreviewResult.Ok>(runner.preview(source)).preview
        assertEquals(BackupCounts(1, 0, 0, 1), preview.counts)
        assertEquals(1, preview.missingBooks)
        assertEquals(emptyList(), preview.missingFolders)
        // The load has to bring back every state-A value asserted below, down to the cover file's
        // bytes, and then hold sync while it can still be undone.
        val loaded = assertIs<LoadResult.Loaded>(runner.load(source, LoadChoice(true, false, true, true)))
        assertEquals(LoadDone(setOf("a"), true), loaded.done)
        assertEquals(1, loaded.outcome["covers"])
        assertEquals(5_000, repo.progressOnce("a")!!.positionMs)
        assertEquals(1.25f, repo.progressOnce("a")!!.speed)
        assertEquals(listOf(OwnRatingEntity("a", 4, 1)), repo.ownRatings().first())
        assertEquals("jpeg", File(repo.coversOnce("a").single().path).readText())
        assertEquals(listOf("lib"), repo.roots().first().map { it.displayName })
        assertEquals(listOf("a"), host.queue)
        assertTrue(runner.holdsSync.value)

        // undo has to return exactly state B, delete the restored cover file again and release the
        // sync hold.
        assertEquals(LoadDone(setOf("a"), true), runner.undo())
        assertEquals(9_000, repo.progressOnce("a")!!.positionMs)
        assertEquals(1, repo.ownRatingOnce("a")!!.stars)
        assertEquals(emptyList(), repo.coversOnce("a"))
        assertFalse(image.exists())
        assertEquals(emptyList(), repo.roots().first())
        assertEquals(emptyList(), host.queue)
        assertFalse(runner.holdsSync.value)
    }

    @Test
    fun `a damaged or newer backup is refused`() = runBlocking {
        // Builds a picked source whose stream yields the given text.
        val bytes = { s: String -> LoadSource.Picked { s.byteInputStream() } }
        assertEquals(PreviewResult.Damaged, runner.preview(bytes("not a backup")))
        // A backup whose format number is above the program's is answered with Newer, carrying its
        // meta.
        val newer = """{"meta":{"format":99,"version":"9.0"}}"""
        assertEquals("9.0", assertIs<PreviewResult.Newer>(runner.preview(bytes(newer))).meta.version)
        val saved = written(assertIs<BackupResult.Saved>(runner.backUp(BackupKind.HAND)))
        // Cuts a real backup to half its bytes, so loading has to answer Damaged and the listing
        // has to mark it not intact.
        saved.writeBytes(saved.readBytes().copyOf(saved.length().toInt() / 2))
        assertEquals(LoadResult.Damaged, runner.load(LoadSource.InFolder(saved.name), LoadChoice(true, true, true, true)))
        assertEquals(listOf(false), BackupZip.listed(DirectoryBackupFolder(backups)).map { it.intact })
        assertFalse(runner.holdsSync.value)
    }

    @Test
    fun `a plan is due once its time passed, unchanged data is skipped and the newest backups are kept`() = runBlocking {
        // A fixed instant, so the plan checks do not depend on the real time.
        val now = ZonedDateTime.of(2024, 6, 12, 10, 0, 0, 0, ZoneOffset.UTC) // a Wednesday
        fun due(plan: BackupPlan, last: ZonedDateTime) = BackupSchedule.due(now, plan, last.toInstant().toEpochMilli())
        // Daily at 9:00 (minutes after midnight): a last run two hours back, at 8:00, makes it
        // due; 30 minutes back, at 9:30, does not.
        val daily = BackupPlan(BackupPlan.Kind.DAILY, 9 * 60)
        assertTrue(due(daily, now.minusHours(2)))
        assertFalse(due(daily, now.minusMinutes(30)))
        // A daily time of 11:00 has not come yet at 10:00, so even a run 12 hours back is not due.
        assertFalse(due(BackupPlan(BackupPlan.Kind.DAILY, 11 * 60), now.minusHours(12)))
        // Weekly on Monday at 9:00: a last run two days and two hours back (Monday 8:00) is due,
        // one exactly two days back (Monday 10:00) is not.
        val weekly = BackupPlan(BackupPlan.Kind.WEEKLY, 9 * 60, DayOfWeek.MONDAY)
        assertTrue(due(weekly, now.minusDays(2).minusHours(2)))
        assertFalse(due(weekly, now.minusDays(2)))
        // A plan with default values is not due, even a year after the last run.
        assertFalse(due(BackupPlan(), now.minusYears(1)))

        // run saves and records the clock as the last scheduled time; the next run one second
        // later sees no change and skips, yet still records its time.
        assertIs<BackupResult.Saved>(runner.run())
        assertEquals(clock, host.scheduled)
        clock += 1_000
        assertEquals(BackupResult.Skipped, runner.run())
        assertEquals(clock, host.scheduled)
        // A file named as another device's backup is left in the folder by pruning.
        File(backups, "galvinix-other-20200101-000000-000.zip").writeText("another device's")
        repeat(3) {
            clock += 1_000
            repo.setOwnRating("a", it + 1, clock)
            assertIs<BackupResult.Saved>(runner.run())
        }
        // Three more saves at 3 000, 4 000 and 5 000 with keep 2 leave this device's two newest
        // beside the other device's file, whose meta is null.
        assertEquals(3, backups.list()!!.size)
        assertEquals(listOf(4_000L, 5_000L), BackupZip.listed(DirectoryBackupFolder(backups)).mapNotNull { it.meta?.createdAt }.sorted())
    }

    @Test
    fun `a sync held back does not run, and is asked for again when the hold ends`() = runBlocking {
        // The hold starts on, so the first run is held back rather than run.
        val holds = MutableStateFlow(true)
        val scope = CoroutineScope(Dispatchers.Default)
        var released = 0
        var ran = 0
        // The last argument counts how often the hold asks for the sync again.
        val hold = SyncHold(scope, holds) { released++ }
        hold.run { ran++ }
        assertEquals(0, ran)
        holds.value = false
        // Waits up to 5 s on the default dispatcher for the release callback after the hold ends.
        withTimeout(5_000) { while (released == 0) delay(10) }
        hold.run { ran++ }
        // awaitIdle lets the second run finish before counting, giving one run and one release.
        hold.awaitIdle()
        assertEquals(1 to 1, ran to released)
        scope.cancel()
    }
}
