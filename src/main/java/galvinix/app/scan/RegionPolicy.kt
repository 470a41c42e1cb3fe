package galvinix.app.scan

import java.util.Locale

/** The search region setting. */
object RegionPolicy {
    private val REGIONS = Locale.getISOCountries().toSet()

    /** The code trimmed and upper-cased when it names a region, else "". */
    fun clean(code: String): String = code.trim().uppercase(Locale.ROOT).takeIf { it in REGIONS } ?: ""
}
