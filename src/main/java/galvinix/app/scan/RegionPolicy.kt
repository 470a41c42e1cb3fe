package galvinix.app.scan

import galvinix.core.discover.Regions
import galvinix.core.discover.SearchPolicy

/** The search region a user set, checked against the regions searching knows. */
object RegionPolicy {
    /** The region [code] in upper case when it is supported; "" (automatic) otherwise. */
    fun clean(code: String): String = Regions.byRegion(code)?.region ?: ""

    /** The [stored] region when it is supported, else the one that fits the locale [localeTag]. */
    fun of(stored: String?, localeTag: String): SearchPolicy =
        stored?.let(Regions::byRegion) ?: Regions.forLocale(localeTag)
}
