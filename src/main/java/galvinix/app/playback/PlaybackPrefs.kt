package galvinix.app.playback

import kotlinx.serialization.Serializable

/**
 * The playback settings, kept in settings.json and synced field by field: every field is a JSON
 * key and has a default. `clamped()` (desktop) brings each into its range.
 */
@Serializable
data class PlaybackPrefs(
    val defaultSpeed: Float = 1f,
    val boostDb: Int = 0,
    val skipBackSec: Int = 30,
    val skipForwardSec: Int = 30,
    val skip2Enabled: Boolean = false,
    val skip2BackSec: Int = 300,
    val skip2ForwardSec: Int = 300,
    val chaptersShown: Int = 5,
    val bookmarksShown: Int = 5,
    val stopsShown: Int = 3,
    val notesShown: Int = 3,
    // A pause this long becomes a stop; one this many minutes long is settled.
    val stopDelaySec: Int = 30,
    val settleMin: Int = 3,
    val sleepFadeSec: Int = 30,
    // Minutes that extending the sleep timer adds.
    val shakeAddsMin: Int = 5,
    // The night schedule: when on, playback started between these minutes of the day starts the
    // sleep timer by itself, for nightSleepMin minutes (0: to the chapter end).
    val nightSleep: Boolean = false,
    val nightFromMin: Int = 22 * 60,
    val nightToMin: Int = 6 * 60,
    val nightSleepMin: Int = 30,
    // Id of the default equalizer profile; a book may choose its own.
    val equalizer: String = EqProfile.FLAT.id,
    val customGains: List<Int> = List(Equalizer.BANDS_HZ.size) { 0 },
    val customName: String = "",
    val savedCurves: List<SavedCurve> = emptyList(),
    val balance: Int = 0,
    val dailyGoalMin: Int = 0,
    val weeklyGoalMin: Int = 0,
    val goalReminderHour: Int = 20,
    // Book keys to play next, of any library, in order.
    val bookQueue: List<String> = emptyList(),
    // When the queue has nothing, a book's end goes on with the next book of its series.
    val queueSeries: Boolean = true,
    val smartSpeed: Boolean = false,
    val voiceBoost: Boolean = false,
    val bookmarksByDate: Boolean = false,
    val showIdentificationNotes: Boolean = false,
)

/** An equalizer curve saved under a name. */
@Serializable
data class SavedCurve(val name: String, val gains: List<Int>)
