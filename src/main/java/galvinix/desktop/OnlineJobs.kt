package galvinix.desktop

import galvinix.app.scan.DetectionWiring
import galvinix.app.scan.IdentifyOnline
import galvinix.app.ui.book.IdentifyRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

// The background online machines: the two periodic passes (covers, descriptions) and the
// one-shot identify.
internal class OnlineJobs {
    // The one-shot identify of a single book; it always records its run and releases the busy mark.
    private suspend fun identifyJob(id: String, bookKey: String) {
        // Default end: if cancellation arrives before `end` is reassigned, the finally block
        // records this "stopped" run.
        var end = IdentifyRun(id, IdentifyRun.Phase.FAILED, "stopped")
        try {
            val way = net()?.takeIf(Net::online)
            end =
                when {
                    way == null ->
                        IdentifyRun(id, IdentifyRun.Phase.FAILED, "offline")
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
                                    IdentifyOnline.run(repo, discoveries, service, bookKey) { counted.answered }
                                }
                            when {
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
                                    run
                                }
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation is not turned into a failure by the
                            // catch-all below; the run then ends as "stopped".
                            throw e
                        } catch (e: IdentifyOnline.NobodyAnswered) {
                            // No source answered, so the book is reported "offline" rather than
                            // given a failure reason.
                            IdentifyRun(id, IdentifyRun.Phase.FAILED, "offline")
                        } catch (e: Exception) {
                            IdentifyRun(id, IdentifyRun.Phase.FAILED, failureReason(e))
                        }
                }
        } finally {
            // Runs on every exit, cancellation included, so each identify is always recorded and
            // the busy count always drops by one.
            setRun(bookKey, end)
            busy(-1)
        }
    }

    // The shared cancellable-pass shell: run the pass over one link and end it as
    // done / failed / offline / stopped. Only a finished end counts as another ended pass.
    private suspend fun CoroutineScope.runPass(pass: Pass) {
        // Unfinished default: a cancelled pass ends with finished = false, so `ended` is not
        // incremented.
        var end = PassState()
        try {
            ensureActive()
            val way = net()?.takeIf(Net::online)
            end =
                when {
                    way == null -> PassState(finished = true, skip = "offline")
                    else ->
                        try {
                            val (found, total) =
                                withNet(way) { http, fetcher ->
                                    pass.run(http, fetcher) { s ->
                                        pass.state.value = s.copy(gen = pass.ended.get())
                                        changed()
                                    }
                                }
                            PassState(done = total, total = total, found = found, finished = true)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            PassState(finished = true, skip = "failed")
                        }
                }
        } finally {
            pass.state.value =
                end.copy(gen = if (end.finished) pass.ended.incrementAndGet() else pass.ended.get())
            changed()
        }
    }

    private fun coverPassDone(
        tell: (PassState) -> Unit,
        done: Int,
        total: Int,
        found: Int,
    ) {
        tell(PassState(count = true, done = done, total = total, found = found))
    }

    private fun descriptionPassDone(
        tell: (PassState) -> Unit,
        done: Int,
        total: Int,
        found: Int,
    ) {
        tell(PassState(count = true, done = done, total = total, found = found))
    }
}
