package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.ratings.RatingSearch
import galvinix.core.discover.Http

/** Looks up the rating of one book now and returns the [RatingSearch.Outcome]. */
internal fun OnlineJobs.rateNow(bookKey: String): suspend (Http, CoverFetcher) -> RatingSearch.Outcome =
    { http, _ -> RatingSearch.rate(repo, http, policy(), bookKey) }
