package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.ratings.RatingSearch
import galvinix.core.discover.Http

/** Looks up the rating of one book; the backend is [RatingSearch]. */
internal fun OnlineJobs.ratingSearch(bookKey: String): suspend (Http, CoverFetcher) -> Boolean =
    { http, _ -> RatingSearch.fetch(repo, http, policy(), bookKey) }
