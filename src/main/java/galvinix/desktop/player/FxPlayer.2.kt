package galvinix.desktop.player

import galvinix.app.playback.Equalizer

/**
 * Opens the routed url when a relay exists and routes this uri; otherwise opens the uri itself.
 */
internal fun relayed(
    relay: () -> PlayerRelay?,
    open: (String, FxMedia.Events) -> FxMedia,
): (String, FxMedia.Events) -> FxMedia = { uri, events ->
    val r = relay()
    val route = r?.route(uri)
    if (r != null && route != null) {
        val media = open(route.url, events)
        // Releases the relayed library together with the media.
        object : FxMedia by media {
            override fun dispose() {
                r.cut(route.library)
                media.dispose()
            }
        }
    } else {
        open(uri, events)
    }
}

private val KIND = Regex("[A-Z][A-Z_]{2,40}")

/**
 * Prefers a type of 3 to 41 capitals and underscores, then a leading code in the message
 * ("NET_DOWN: lost" gives NET_DOWN), else MEDIA_ERROR.
 */
internal fun fxErrorText(type: String?, message: String?): String =
    type?.takeIf { it.matches(KIND) }
        ?: message?.let { Regex("^([A-Z][A-Z_]{2,40})\\s*:").find(it)?.groupValues?.get(1) }
        ?: "MEDIA_ERROR"

private val JAVAFX_CENTRES =
    setOf(32.0, 64.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0)

/**
 * Bands past the curve's end get 0.
 */
internal fun fxCurveBands(curve: List<Int>): List<FxBand> =
    Equalizer.BANDS_HZ.mapIndexed { index, hz ->
        val hzD = hz.toDouble()

        // Centres that coincide with JavaFX's built-in bands are shifted by 1 Hz.
        FxBand(if (hzD in JAVAFX_CENTRES) hzD + 1.0 else hzD, hz / 1.0, curve.getOrNull(index) ?: 0)
    }
