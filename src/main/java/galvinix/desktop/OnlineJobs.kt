/*
 * Runs the library's background online work on one supervised coroutine scope: per-book cover,
 * description and rating downloads, one-shot identification runs, and three whole-library passes.
 * Each job takes a link from net() and does its network work inside withNet, which cancels that
 * work once the link reports offline. Per-book state lives in concurrent maps and lists: cover
 * jobs, waiting sets and identify runs. State changes are followed by changed(), so the page can
 * re-read them. afterScan plans which downloads to queue for given books. close cancels
 * everything, waits for it to end, then removes leftover temp files.
 */
package galvinix.desktop

import galvinix.app.covers.CoverBackfill
import galvinix.app.covers.CoverDownload
import galvinix.app.covers.CoverDownloads
import galvinix.app.covers.CoverFetcher
import galvinix.app.covers.CoverPolicy
import galvinix.app.covers.CoverQueue
import galvinix.app.covers.CoverStore
import galvinix.app.covers.WorkSnapshot
import galvinix.app.data.LibraryRepository
import galvinix.app.descriptions.DescriptionSearch
import galvinix.app.library.NewLibraryQuestions
import galvinix.app.ratings.RatingSearch
import galvinix.app.scan.DetectionWiring
import galvinix.app.scan.DiscoveryStore
import galvinix.app.scan.IdentifyOnline
import galvinix.app.ui.book.IdentifyRun
import galvinix.core.discover.CoverFinder
import galvinix.core.discover.DescriptionFinder
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.sources.DefaultSources
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Brief failure reason: exception class name plus the shortened message with URLs elided. */
fun failureReason(e: Throwable): String {
  val base = (e.message ?: "").replace(Regex("(?i)\\b[a-z][a-z0-9+.-]*://\\S+"), "…")
  // Whitespace runs collapse to single spaces, and the result is capped at 80 characters after
  // trimming.
  val msg = base.replace(Regex("\\s+"), " ").trim().take(80)
  // An empty message leaves only the class name, e.g. "IOException"; otherwise the result reads
  // "IOException: message".
  return (e.javaClass.simpleName +
    if (msg.isEmpty()) "" else ": $msg").trim()
}

// The background online machines: the two periodic passes (covers, descriptions) and the
// one-shot identify.
/**
 * The library's online work in the background: cover, description and
 * rating downloads per book, identification runs, and whole-library passes.
 * [changes] fires whenever queued work moves, so the page can re-query
 * [coverJobs] and [runs].
 */
class OnlineJobs(
    internal val repo: LibraryRepository,
    val covers: CoverStore,
    internal val discoveries: DiscoveryStore,
    private val settings: DesktopSettings,
    internal val net: () -> Net?,
    internal val secrets: SecretStore,
    internal val policy: () -> SearchPolicy,
    scope: CoroutineScope,
    private val coversDir: File? = null,
) {
    /** Parent of every job started here; a failing job does not cancel the others. */
    private val parent = SupervisorJob(scope.coroutineContext[Job])
    /**
     * Keeps the caller's context but installs parent as the Job, so everything launched here is a
     * child of parent. That is the set await and cancelAll walk, and cancelling the caller's scope
     * cancels it too.
     */
    private val scope = CoroutineScope(scope.coroutineContext + parent)

    /**
     * With one buffered slot and DROP_OLDEST, tryEmit never fails or suspends. Bursts collapse
     * into one pending signal, so collectors should re-read state rather than count events.
     */
    private val _changes = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    /**
     * Per book, the cover jobs queued or running; each job removes itself in its finally block.
     * Copy-on-write lists let coverJobs() map a list while jobs are added or removed.
     */
    private val coverJobs = ConcurrentHashMap<String, CopyOnWriteArrayList<CoverJob>>()
    /**
     * One mutex per book, created on first use and kept. A book's cover jobs therefore run one at
     * a time, while different books download in parallel.
     */
    private val coverLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * A single lock for all description fetches, so at most one runs at a time across the library.
     */
    private val descriptionLock = Mutex()
    /**
     * Books whose description fetch is queued or running; a book is removed only in that fetch's
     * finally block.
     */
    private val descriptionWaiting = ConcurrentHashMap.newKeySet<String>()
    /**
     * Also taken by rateNow and translateRating, so queued and direct rating requests never
     * overlap.
     */
    private val ratingLock = Mutex()
    private val ratingWaiting = ConcurrentHashMap.newKeySet<String>()
    private val busyLock = Any()
    /**
     * Guarded by busyLock; identify and afterScan add one and release it in their finally blocks.
     */
    private var busyCount = 0

    /**
     * True while busyCount is above zero, which covers afterScan planning as well as identify
     * runs.
     */
    private val _identifying = MutableStateFlow(false)
    val identifying: StateFlow<Boolean> = _identifying.asStateFlow()

    // Recent identification runs per book, at most KEPT_RUNS each.
    private val runs = ConcurrentHashMap<String, CopyOnWriteArrayList<IdentifyRun>>()

    companion object {
        // The failure text written into runs and pass states when no online link is available.
        const val IDENTIFY_OFFLINE = "offline"

        // Appending beyond this drops the oldest entries; answered can shrink a list further.
        private const val KEPT_RUNS = 5
    }

    /**
     * Reads the setting on each call, so a change applies to the next planned or queued job.
     */
    private fun coverMode(): CoverDownload =
        CoverDownload.fromName(settings.app.value.coverDownload)

    private fun descriptionMode(): CoverDownload =
        CoverDownload.fromName(settings.app.value.descriptionDownload)

    private fun ratingMode(): CoverDownload =
        CoverDownload.fromName(settings.app.value.ratingDownload)

    /**
     * Callable from any thread; thanks to the buffer the emit never blocks.
     */
    internal fun changed() { _changes.tryEmit(Unit) }

    /**
     * Hands the link's http and fetcher to block. A watcher coroutine checks way.online() once
     * and, if it is false, cancels the whole coroutineScope, so block stops at its next suspension
     * point and the caller sees a CancellationException.
     */
    internal suspend fun <T> withNet(way: Net, block: suspend (Http, CoverFetcher) -> T): T =
        coroutineScope {
            val job = coroutineContext[Job]
            if (job != null) {
                val watch = launch { if (!way.online()) job.cancel(CancellationException("offline")) }
                try {
                    block(way.http, way.fetcher)
                } finally {
                    // coroutineScope waits for all its children, so the watcher must be cancelled
                    // once block has returned.
                    watch.cancel()
                }
            } else {
                block(way.http, way.fetcher)
            }
        }

    /**
     * Downloads [images] for [bookKey] in the background, one job per book at
     * a time. Unless [manual], nothing is queued while cover downloads are set
     * to never.
     */
    fun queueCovers(bookKey: String, images: List<CoverPolicy.Image>, manual: Boolean) {
        // An empty list, or no link, queues nothing and sends no change signal.
        if (images.isEmpty()) return
        val way = net() ?: return
        // A manual request skips the NEVER check but still needs a link.
        if (!manual && coverMode() == CoverDownload.NEVER) return
        val job = CoverJob(images)
        // The job is registered before launch, so coverJobs shows it, with done at 0, while it
        // waits for the book's mutex.
        coverJobs.getOrPut(bookKey) { CopyOnWriteArrayList() }.add(job)
        changed()
        scope.launch(Dispatchers.IO) {
            try {
                // A cancellation while waiting here still runs the finally below.
                coverLocks.getOrPut(bookKey) { Mutex() }.withLock {
                    // CoverQueue's progress callback stores its count in job.done, which snapshots
                    // read.
                    withNet(way) { _, fetcher ->
                        CoverQueue.download(repo, covers, fetcher, bookKey, images, manual) { done -> job.done = done }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps the coroutine cancelled, including an offline cancel from
                // withNet; other exceptions end the job silently.
                throw e
            } catch (_: Exception) {
            } finally {
                // Marked inactive before removal, so a snapshot taken from an older list copy
                // reads it as finished.
                job.active = false
                coverJobs[bookKey]?.remove(job)
                changed()
            }
        }
    }

    /** One booked cover job, read live by the page through [coverJobs]. */
    internal class CoverJob(val images: List<CoverPolicy.Image>) {
        /**
         * Volatile because the IO worker writes these while another thread reads them through
         * coverJobs.
         */
        @Volatile var done = 0
        @Volatile var active = true

        /**
         * Image tags go into a set, so duplicate tags count once.
         */
        fun snapshot() = WorkSnapshot(
            active,
            images.map(CoverQueue::imageTag).toSet(),
            done,
        )
    }

    /** The cover jobs still queued or running for [bookKey]. */
    fun coverJobs(bookKey: String): List<WorkSnapshot> =
        coverJobs[bookKey]?.map(CoverJob::snapshot).orEmpty()

    /** Fetches the description of [bookKey] in the background, once while it waits. */
    private fun queueDescription(bookKey: String) {
        val way = net() ?: return
        // A book already waiting is ignored, including while its fetch is running, so no second
        // coroutine starts for it.
        if (!descriptionWaiting.add(bookKey)) return
        scope.launch(Dispatchers.IO) {
            try {
                descriptionLock.withLock {
                    // Read inside the lock, so a fetch uses the policy current when it actually
                    // starts, not when it was queued.
                    val knobs = policy()
                    withNet(way) { http, _ ->
                        DescriptionSearch.fetch(
                            repo, DescriptionFinder(http, DefaultSources.forPolicy(knobs)), knobs, bookKey)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            } finally {
                // Removed on success, failure or cancel alike, so the book can be queued again
                // later.
                descriptionWaiting.remove(bookKey)
                changed()
            }
        }
    }

    /**
     * Same pattern as queueDescription: deduplicated by ratingWaiting and serialised by
     * ratingLock.
     */
    private fun queueRating(bookKey: String) {
        val way = net() ?: return
        if (!ratingWaiting.add(bookKey)) return
        scope.launch(Dispatchers.IO) {
            try {
                ratingLock.withLock {
                    withNet(way) { http, _ -> RatingSearch.fetch(repo, http, policy(), bookKey) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            } finally {
                ratingWaiting.remove(bookKey)
                changed()
            }
        }
    }

    /** Looks up the rating of [bookKey] now, under the same lock as the queued lookups. */
    suspend fun rateNow(bookKey: String): RatingSearch.Outcome {
        // Checks online before waiting on the lock; with no link, or offline, it returns NO_ANSWER
        // without a change signal.
        val way = net()?.takeIf { it.online() } ?: return RatingSearch.Outcome.NO_ANSWER
        // Failures propagate to the caller, but changed() still fires.
        return try {
            ratingLock.withLock {
                withNet(way) { http, _ -> RatingSearch.rate(repo, http, policy(), bookKey) }
            }
        } finally {
            changed()
        }
    }

    /** Whether a translation key is stored. */
    fun canTranslate(): Boolean = secrets.get() != null

    /** Asks for a translated rating of [bookKey]; null when no key is stored. */
    suspend fun translateRating(bookKey: String): RatingSearch.Translated? {
        // A missing key returns null before the network is checked. With a key but offline, the
        // result is NO_ANSWER with a null second field.
        val key = secrets.get() ?: return null
        val way = net()?.takeIf { it.online() }
            ?: return RatingSearch.Translated(RatingSearch.Outcome.NO_ANSWER, null)
        return try {
            ratingLock.withLock {
                withNet(way) { http, _ -> RatingSearch.translate(repo, http, bookKey, key) }
            }
        } finally {
            changed()
        }
    }

    /** Counts running work; [identifying] is true while any is counted. */
    internal fun busy(delta: Int) {
        // The count and the flow update together under the lock. For example, identify (+1), then
        // afterScan (+1), then the end of identify (-1) leaves 1, so the flow stays true.
        synchronized(busyLock) {
            busyCount += delta
            _identifying.value = busyCount > 0
        }
    }

    // ---- Identify runs ---------------------------------------------------

    /** The retained identification attempts for [bookKey], oldest first. */
    fun runs(bookKey: String): List<IdentifyRun> = runs[bookKey]?.toList().orEmpty()

    /** Drops the finished runs of [bookKey], keeping those running or enqueued. */
    fun answered(bookKey: String) {
        // A book with no runs gets no change signal.
        val list = runs[bookKey] ?: return
        // The list lock orders this against setRun and identify, whose check-then-modify sequences
        // the copy-on-write list alone does not make atomic.
        synchronized(list) {
            list.removeAll {
                it.phase != IdentifyRun.Phase.RUNNING && it.phase != IdentifyRun.Phase.ENQUEUED
            }
        }
        changed()
    }

    /** Replaces the run with the same id, or appends it. */
    internal fun setRun(bookKey: String, run: IdentifyRun) {
        val list = runs.getOrPut(bookKey) { CopyOnWriteArrayList() }
        synchronized(list) {
            // Matching by id lets identifyRun's final record replace the RUNNING entry that
            // identify added. If trimming removed that entry meanwhile, the final record is
            // appended.
            val index = list.indexOfFirst { it.id == run.id }
            if (index >= 0) list[index] = run else {
                list.add(run)
                // Trimming happens only on append: a sixth run removes the oldest, leaving five.
                while (list.size > KEPT_RUNS) list.removeAt(0)
            }
        }
        changed()
    }

    /**
     * Starts identifying [bookKey] online and returns the run id; a run
     * already in progress for the book is returned instead.
     */
    fun identify(bookKey: String): String {
        val started: String
        val list = runs.getOrPut(bookKey) { CopyOnWriteArrayList() }
        synchronized(list) {
            // Only RUNNING blocks a new run. Because the check and the add share the list lock,
            // two concurrent calls for one book get the same id.
            val live = list.lastOrNull { it.phase == IdentifyRun.Phase.RUNNING }
            if (live != null) return live.id
            val run = IdentifyRun(UUID.randomUUID().toString(), IdentifyRun.Phase.RUNNING)
            list.add(run)
            while (list.size > KEPT_RUNS) list.removeAt(0)
            started = run.id
        }
        changed()
        // Counted before launch, so identifying is already true when identify returns.
        busy(1)
        // ATOMIC start means the coroutine runs even if the scope is cancelled before dispatch.
        // The finally in identifyRun then still records the run and balances this busy(1).
        scope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) { identifyRun(started, bookKey) }
        return started
    }

    // The one-shot identify of a single book; it always records its run and releases the busy mark.
    private suspend fun identifyRun(id: String, bookKey: String) {
        // The end recorded if cancellation interrupts the run.
        var end = IdentifyRun(id, IdentifyRun.Phase.FAILED, "stopped")
        try {
            // No online link ends the run as FAILED with IDENTIFY_OFFLINE, without touching
            // withNet.
            val way = net()?.takeIf(Net::online)
            end =
                when {
                    way == null ->
                        IdentifyRun(id, IdentifyRun.Phase.FAILED, IDENTIFY_OFFLINE)
                    else ->
                        try {
                            val outcome =
                                withNet(way) { http, fetcher ->
                                    val counted = IdentifyOnline.Counting(http)
                                    val service =
                                        DetectionWiring.service(
                                            counted,
                                            secrets.get(),
                                            policy(),
                                            interactive = true,
                                            thorough = true,
                                        )
                                    // The service is built on the counting wrapper, and
                                    // IdentifyOnline.run receives a lambda reading its answered
                                    // value.
                                    IdentifyOnline.run(repo, discoveries, service, bookKey) { counted.answered }
                                }
                            when {
                                // A null outcome is recorded as "no-book".
                                outcome == null ->
                                    IdentifyRun(id, IdentifyRun.Phase.FAILED, "no-book")
                                else -> {
                                    val run =
                                        IdentifyRun(
                                            id,
                                            IdentifyRun.Phase.SUCCEEDED,
                                            status = outcome.status,
                                            candidates = outcome.candidates,
                                        )
                                    // Hand the identified book to the post-scan work.
                                    afterScan(listOf(bookKey))
                                    // afterScan only launches its own planning job, so the run is
                                    // recorded without waiting for downloads.
                                    run
                                }
                            }
                        } catch (e: CancellationException) {
                            // The cancellation leaves end as "stopped".
                            throw e
                        } catch (e: IdentifyOnline.NobodyAnswered) {
                            // When nobody answered, the run gets the same reason as having no
                            // link.
                            IdentifyRun(id, IdentifyRun.Phase.FAILED, IDENTIFY_OFFLINE)
                        } catch (e: Exception) {
                            IdentifyRun(id, IdentifyRun.Phase.FAILED, failureReason(e))
                        }
                }
        } finally {
            // Always records the end first, then releases the busy mark.
            setRun(bookKey, end)
            busy(-1)
        }
    }

    // ---- Passes ----------------------------------------------------------

    /** Progress of a whole-library pass. */
    data class PassState(
        val running: Boolean = false,
        val done: Int = 0,
        val total: Int = 0,
        val found: Int = 0,
        val error: String? = null,
        val finished: Boolean = false,
        val ended: Int = 0,
    )

    /**
     * Holds one whole-library pass: its state flow, its current job and a count of ended passes.
     * run gets http, fetcher and a progress callback, and returns a pair whose second value
     * becomes found.
     */
    private inner class Pass(
        val run: suspend (Http, CoverFetcher, (PassState) -> Unit) -> Pair<Int, Int>,
    ) {
        val state = MutableStateFlow(PassState())
        private var job: Job? = null
        val ended = AtomicInteger()

        /**
         * Synchronized with cancel, so both see the same job; returns false while the previous job
         * has not completed.
         */
        @Synchronized fun start(): Boolean {
            val running = job
            if (running != null && !running.isCompleted) return false
            // Resets to a running state at once, keeping the ended count.
            state.value = PassState(running = true, ended = ended.get())
            changed()
            // ATOMIC ensures the finally block always writes an end state, even after an immediate
            // cancel.
            job = scope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
                var totalHits = 0
                var failure: String? = null
                try {
                    // Offline, the pass ends at once with nothing found and the failure "offline".
                    val way = net()?.takeIf(Net::online)
                    if (way == null) {
                        failure = IDENTIFY_OFFLINE
                    } else {
                        val result = withNet(way) { http, fetcher ->
                            this@Pass.run(http, fetcher) { progress ->
                                state.value = progress
                                changed()
                            }
                        }
                        totalHits = result.second
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Uses the message, or toString when there is none.
                    failure = e.message ?: e.toString()
                } finally {
                    // Keeps the last done and total. Only hits make a pass finished with no error;
                    // with zero hits, error is the failure. Offline gives error "offline", while a
                    // cancel or an empty result gives null. Every end bumps ended.
                    val last = state.value
                    state.value = PassState(
                        done = last.done,
                        total = last.total,
                        found = totalHits,
                        error = if (totalHits == 0) failure else null,
                        finished = totalHits > 0,
                        ended = ended.incrementAndGet(),
                    )
                    changed()
                }
            }
            return true
        }

        /**
         * The job's finally block still writes the end state after this.
         */
        @Synchronized fun cancel() { job?.cancel() }
    }

    // The shared cancellable-pass shell: run the pass over one link and end it as
    // done / failed / offline / stopped. Only a finished end counts as another ended pass.
    private suspend fun CoroutineScope.runPass(pass: Pass) {
        var end = PassState()
        try {
            ensureActive()
            val way = net()?.takeIf(Net::online)
            end =
                when {
                    way == null -> PassState(finished = true, error = "offline")
                    else ->
                        try {
                            val (found, total) =
                                withNet(way) { http, fetcher ->
                                    pass.run(http, fetcher) { s ->
                                        pass.state.value = s.copy(ended = pass.ended.get())
                                        changed()
                                    }
                                }
                            PassState(done = total, total = total, found = found, finished = true)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            PassState(finished = true, error = "failed")
                        }
                }
        } finally {
            pass.state.value =
                end.copy(ended = if (end.finished) pass.ended.incrementAndGet() else pass.ended.get())
            changed()
        }
    }

    private fun coverPassDone(
        tell: (PassState) -> Unit,
        done: Int,
        total: Int,
        found: Int,
    ) {
        tell(PassState(running = true, done = done, total = total, found = found))
    }

    private fun descriptionPassDone(
        tell: (PassState) -> Unit,
        done: Int,
        total: Int,
        found: Int,
    ) {
        tell(PassState(running = true, done = done, total = total, found = found))
    }

    /**
     * Reads the policy when the pass starts and reports each step as a running state.
     */
    private val coverPassJob = Pass { http, fetcher, tell ->
        val knobs = policy()
        CoverBackfill.pass(
            repo, CoverFinder(http, DefaultSources.forPolicy(knobs)), knobs, fetcher, covers,
            { done, total, found -> tell(PassState(running = true, done = done, total = total, found = found)) })
    }

    /**
     * Builds the sources and the finder once per pass from the policy.
     */
    private val descriptionPassJob = Pass { http, _, tell ->
        val knobs = policy()
        val sources = DefaultSources.forPolicy(knobs)
        DescriptionSearch.pass(
            repo, DescriptionFinder(http, sources), knobs,
            { done, total, found -> tell(PassState(running = true, done = done, total = total, found = found)) })
    }

    private val ratingPassJob = Pass { http, _, tell ->
        RatingSearch.pass(
            repo, http, policy(),
            onProgress = { done, total, found ->
                tell(PassState(running = true, done = done, total = total, found = found))
            })
    }

    /**
     * Start functions return false while that pass is still running.
     */
    val coverPass: StateFlow<PassState> get() = coverPassJob.state
    val ratingPass: StateFlow<PassState> get() = ratingPassJob.state
    val descriptionPass: StateFlow<PassState> get() = descriptionPassJob.state
    fun startRatingPass(): Boolean = ratingPassJob.start()
    fun cancelRatingPass() = ratingPassJob.cancel()
    fun startCoverPass(): Boolean = coverPassJob.start()
    fun cancelCoverPass() = coverPassJob.cancel()
    fun startDescriptionPass(): Boolean = descriptionPassJob.start()
    fun cancelDescriptionPass() = descriptionPassJob.cancel()

    fun afterScan(bookKeys: Collection<String>) {
        if (bookKeys.isEmpty()) return
        // Counts only the planning; the downloads it queues run outside the busy mark.
        busy(1)
        scope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
            try {
                val question = settings.newLibrary.value
                // When the new-library setting holds downloads, descriptions are planned as NEVER
                // and covers are skipped; ratings still follow their own mode.
                val defer = NewLibraryQuestions.holdsDownloads(question)

                val text = DescriptionSearch.autoPlan(
                    repo,
                    if (defer) CoverDownload.NEVER else descriptionMode(),
                    bookKeys,
                )
                val stars = RatingSearch.autoPlan(
                    repo,
                    ratingMode(),
                    bookKeys,
                )
                // Plans are computed even offline, but nothing is queued without an online link.
                val way = net()
                if (way != null && way.online()) {
                    if (!defer) {
                        val surfaced = CoverDownloads.autoPlan(repo, coverMode(), bookKeys)
                        // Queued as non-manual, so queueCovers rechecks the NEVER mode.
                        for ((key, image) in surfaced) queueCovers(key, listOf(image), false)
                    }
                    for (key in text) queueDescription(key)
                    for (key in stars) queueRating(key)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            } finally {
                busy(-1)
            }
        }
    }

    // ---- Lifecycle -------------------------------------------------------

    suspend fun await() {
        while (true) {
            // Loops because joined jobs may launch new children, such as afterScan queueing
            // downloads; it stops when a fresh snapshot is empty.
            val active = parent.children.toList()
            if (active.isEmpty()) break
            active.forEach { it.join() }
        }
    }

    /**
     * Cancels only the children; parent stays active, so new work can start afterwards.
     */
    fun cancelAll() { parent.children.forEach { it.cancel() } }

    /** Cancels all work, waits for it, then deletes leftover .tmp files in [coversDir]. */
    fun close() {
        cancelAll()
        // Blocks the calling thread until every child has ended, so no download writes a .tmp file
        // after the deletion below.
        runBlocking { await() }
        // A missing directory makes listFiles return null, so nothing is deleted.
        coversDir?.listFiles { file -> file.name.endsWith(".tmp") }?.forEach(File::delete)
    }
}
