package galvinix.desktop

/** The progress side of the rating pass: reports `(done, total, rated)` through [tell]. */
private fun passProgress(tell: (OnlineJobs.PassState) -> Unit): suspend (Int, Int, Int) -> Unit =
    { done, total, rated ->
        tell(OnlineJobs.PassState(running = true, done = done, total = total, found = rated))
    }
