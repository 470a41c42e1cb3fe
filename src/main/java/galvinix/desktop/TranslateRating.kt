package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.ratings.RatingSearch
import galvinix.core.discover.Http

/** Looks up the rating of one book under a translated title, using [RatingSearch.translator]. */
private fun OnlineJobs.translateRating(key: String, bookKey: String): suspend (Http, CoverFetcher) -> RatingSearch.Translated =
    { http, _ -> RatingSearch.translated(repo, http, policy(), bookKey, RatingSearch.translator(http, key)!!) }
