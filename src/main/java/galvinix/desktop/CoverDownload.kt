package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.covers.CoverPolicy
import galvinix.app.covers.CoverQueue
import galvinix.core.discover.Http

/**
 * Downloads the given candidate images for one book, reporting progress on [job].
 */
internal fun OnlineJobs.coverDownload(
    bookKey: String,
    images: List<CoverPolicy.Image>,
    manual: Boolean,
    job: OnlineJobs.CoverJob,
): suspend (Http, CoverFetcher) -> Int = { _, fetcher ->
    CoverQueue.download(repo, covers, fetcher, bookKey, images, manual, coverProgress(job))
}
