package galvinix.desktop

/** Progress for a cover download: stores the count on [job] and notifies listeners. */
internal fun OnlineJobs.coverProgress(job: OnlineJobs.CoverJob): suspend (Int) -> Unit =
    {
        job.done = it
        changed()
    }
