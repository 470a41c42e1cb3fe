package galvinix.desktop

/** Passes the paths of a finished scan on to [OnlineJobs.afterScan]. */
internal class OnlineJobsAfterScan(private val jobs: OnlineJobs) : (Collection<String>) -> Unit {
    /**
     * Forwards the collection as received, unfiltered; an empty one is passed on too.
     */
    override fun invoke(paths: Collection<String>) = jobs.afterScan(paths)
}
