/*
 * Holds the bounds that PlaybackPrefs.clamped() coerces the default speed and volume boost into.
 */
package galvinix.desktop

object DesktopLimits {
    const val MIN_SPEED = 0.5f
    const val MAX_SPEED = 2.0f
    const val MAX_BOOST_DB = 12
}
