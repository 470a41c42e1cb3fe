/*
 * Edits the equalizer part of the prefs: every function returns a changed copy and leaves its
 * input as it was, so the caller stores the result. The custom slot holds one gain list, plus the
 * name of the curve it came from or a blank. trySave, load and delete move gains between the slot
 * and the named curves.
 */
package galvinix.app.playback

/** Edits of the equalizer part of the prefs: the custom slot and the saved curves. */
object EqualizerEdits {
    /**
     * trySave refuses a new name once 20 curves exist; clean keeps only the first 20.
     */
    const val MAX_CURVES = 20

    /**
     * saved tells whether the prefs changed; exists tells that the name was taken, so the caller
     * can offer to replace it.
     */
    data class SaveResult(val saved: Boolean, val exists: Boolean)

    /** True when copying into the custom slot would lose gains that are saved nowhere. */
    fun overwritesCustom(prefs: PlaybackPrefs): Boolean {
        val gains = Equalizer.clampGains(prefs.customGains)
        if (gains.all { it == 0 }) return false
        /**
         * The gains count as saved only when a curve with the slot's exact name holds the same
         * clamped gains.
         */
        return prefs.savedCurves.none { it.name == prefs.customName && Equalizer.clampGains(it.gains) == gains }
    }

    fun copyToCustom(prefs: PlaybackPrefs, source: EqProfile, name: String): PlaybackPrefs =
        prefs.copy(customGains = Equalizer.gainsOf(source, prefs.customGains), customName = name)

    /** Unknown default id to Flat, gains clamped, curves named, unique (ignoring case) and capped. */
    fun clean(prefs: PlaybackPrefs): PlaybackPrefs = prefs.copy(
        equalizer = Equalizer.profileOf(prefs.equalizer)?.id ?: EqProfile.FLAT.id,
        customGains = Equalizer.clampGains(prefs.customGains),
        savedCurves = prefs.savedCurves
            .map { SavedCurve(it.name.trim(), Equalizer.clampGains(it.gains)) }
            .filter { it.name.isNotEmpty() }
            .distinctBy { it.name.lowercase() }
            .take(MAX_CURVES),
    )

    /**
     * Clamping an empty list gives five zeros, the flat curve.
     */
    fun reset(prefs: PlaybackPrefs): PlaybackPrefs =
        prefs.copy(customGains = Equalizer.clampGains(emptyList()), customName = "")

    /** Saves the custom gains under [name]; an existing name is only replaced when asked to. */
    fun trySave(prefs: PlaybackPrefs, name: String, replace: Boolean): Pair<PlaybackPrefs, SaveResult> {
        val n = name.trim()
        if (n.isEmpty()) return prefs to SaveResult(false, false)
        val exists = prefs.savedCurves.any { it.name.equals(n, ignoreCase = true) }
        if (exists && !replace) return prefs to SaveResult(false, true)
        // Replacing an existing name needs no room; only a new name is refused at the cap.
        if (!exists && prefs.savedCurves.size >= MAX_CURVES) return prefs to SaveResult(false, false)
        val curve = SavedCurve(n, Equalizer.clampGains(prefs.customGains))
        val curves = if (exists) {
            // The curve is replaced in place and the order is kept; the stored name takes the new
            // spelling, e.g. "Night" saved over "night".
            prefs.savedCurves.map { if (it.name.equals(n, ignoreCase = true)) curve else it }
        } else {
            prefs.savedCurves + curve
        }
        return prefs.copy(savedCurves = curves, customName = n) to SaveResult(true, exists)
    }

    fun load(prefs: PlaybackPrefs, name: String): PlaybackPrefs {
        // Needs an exact name match; an unknown name leaves the prefs unchanged.
        val curve = prefs.savedCurves.firstOrNull { it.name == name } ?: return prefs
        return prefs.copy(customGains = Equalizer.clampGains(curve.gains), customName = curve.name)
    }

    fun delete(prefs: PlaybackPrefs, name: String): PlaybackPrefs = prefs.copy(
        savedCurves = prefs.savedCurves.filterNot { it.name == name },
        customName = if (prefs.customName == name) "" else prefs.customName,
    )
}
