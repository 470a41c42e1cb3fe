package galvinix.desktop

import galvinix.app.playback.Balance
import galvinix.app.playback.Equalizer
import galvinix.app.playback.EqualizerEdits
import galvinix.app.playback.NightSchedule
import galvinix.app.playback.PlaybackPrefs
import galvinix.app.playback.SkipSteps
import galvinix.app.stats.Goals
import galvinix.app.ui.book.RowFold
import kotlin.math.roundToInt

/**
 * Brings every synced and local playback field into its allowed range. For example, a sleep fade
 * of 44 seconds snaps to 40, and 3 snaps up to 10.
 */
fun PlaybackPrefs.clamped(): PlaybackPrefs {
    // NaN or infinite speed falls back to 1x, then rounds to one decimal and is bounded: 1.26
    // becomes 1.3, 3.0 becomes 2.0.
    val s = (((defaultSpeed.takeIf { it.isFinite() } ?: 1f) * 10).roundToInt() / 10f)
        .coerceIn(DesktopLimits.MIN_SPEED, DesktopLimits.MAX_SPEED)
    // The equalizer clean-up runs on the already clamped copy.
    return EqualizerEdits.clean(
        copy(
            defaultSpeed = s,
            boostDb = boostDb.coerceIn(0, DesktopLimits.MAX_BOOST_DB),
            skipBackSec = skipBackSec.coerceIn(5, 120),
            skipForwardSec = skipForwardSec.coerceIn(5, 120),
            skip2BackSec = SkipSteps.SECONDS[SkipSteps.indexOf(skip2BackSec)].toInt(),
            skip2ForwardSec = SkipSteps.SECONDS[SkipSteps.indexOf(skip2ForwardSec)].toInt(),
            // 0 stays 0: hidden.
            chaptersShown = chaptersShown.coerceIn(0, 10),
            bookmarksShown = bookmarksShown.coerceIn(0, 10),
            stopsShown = RowFold.clamp(stopsShown),
            notesShown = RowFold.clamp(notesShown),
            stopDelaySec = stopDelaySec.coerceIn(5, 120),
            settleMin = settleMin.coerceIn(1, 15),
            // Snapped to a 10-second grid.
            sleepFadeSec = (sleepFadeSec / 10f).roundToInt().times(10).coerceIn(10, 120),
            shakeAddsMin = shakeAddsMin.coerceIn(1, 15),
            nightFromMin = NightSchedule.minute(nightFromMin),
            nightToMin = NightSchedule.minute(nightToMin),
            nightSleepMin = NightSchedule.length(nightSleepMin),
            customGains = Equalizer.clampGains(customGains),
            balance = Balance.clamp(balance),
            dailyGoalMin = Goals.daily(dailyGoalMin),
            weeklyGoalMin = Goals.weekly(weeklyGoalMin),
            goalReminderHour = Goals.hour(goalReminderHour),
        ),
    )
}
