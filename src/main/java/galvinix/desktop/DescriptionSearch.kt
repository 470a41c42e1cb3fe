package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.descriptions.DescriptionSearch
import galvinix.core.discover.DescriptionFinder
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.sources.DefaultSources

/** Fetches the online description of one book. */
internal fun OnlineJobs.descriptionSearch(searchPolicy: SearchPolicy, bookKey: String): suspend (Http, CoverFetcher) -> Int =
    { http, _ ->
        DescriptionSearch.fetch(repo, DescriptionFinder(http, DefaultSources.forPolicy(searchPolicy)), searchPolicy, bookKey)
    }
