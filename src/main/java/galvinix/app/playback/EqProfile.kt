/*
 * Fixed gain presets for the equalizer, with five values each, one per band.
 */
package galvinix.app.playback

/** The equalizer profiles, each with one gain in dB per [Equalizer.BANDS_HZ] band; Custom's come from the prefs. */
enum class EqProfile(val id: String, val gains: List<Int>) {
    FLAT("flat", listOf(0, 0, 0, 0, 0)),
    /**
     * Voice cuts the first band by 4 dB and raises the third and fourth.
     */
    VOICE("voice", listOf(-4, 0, 3, 4, 0)),
    WARM("warm", listOf(3, 2, 0, -1, -3)),
    BRIGHT("bright", listOf(-2, -1, 0, 2, 4)),
    CUSTOM("custom", listOf(0, 0, 0, 0, 0)),
}
