/*
 * Picks the profile in force, the book's choice over the prefs default over Flat, and turns it
 * into gains, one per band, in the order of BANDS_HZ.
 */
package galvinix.app.playback

/** The equalizer's bands and how a book's choice and the prefs give the gains in force. */
object Equalizer {
    /**
     * Band centres in Hz; every gain list holds one entry per band, in this order.
     */
    val BANDS_HZ: List<Int> = listOf(60, 250, 1000, 4000, 12000)

    const val MIN_DB = -12
    const val MAX_DB = 12

    /** Null for null or an unknown id. */
    fun profileOf(id: String?): EqProfile? = EqProfile.entries.firstOrNull { it.id == id }

    /** The book's own choice, else the default of the prefs, else Flat. */
    fun effective(bookChoice: String?, prefs: PlaybackPrefs): EqProfile =
        profileOf(bookChoice) ?: profileOf(prefs.equalizer) ?: EqProfile.FLAT

    /**
     * Only Custom reads the gains from the prefs, clamped; every other profile gives its own fixed
     * gains.
     */
    fun gainsOf(profile: EqProfile, customGains: List<Int>): List<Int> =
        if (profile == EqProfile.CUSTOM) clampGains(customGains) else profile.gains

    /** One gain per band, each within MIN_DB..MAX_DB; missing bands get 0. */
    fun clampGains(gains: List<Int>): List<Int> =
        BANDS_HZ.indices.map { (gains.getOrNull(it) ?: 0).coerceIn(MIN_DB, MAX_DB) }
}
