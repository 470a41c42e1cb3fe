/*
 * Decides which setting names cross devices. For a program it returns the playback names followed
 * by the app names, 44 in all for the desktop.
 */
package galvinix.app.sync

/** The settings that cross devices, by program; all others stay on their device. */
object SyncedSettings {
    /** The playback settings, all but the device's own queue of books. */
    private val PLAYBACK = listOf(
        "defaultSpeed", "boostDb", "skipBackSec", "skipForwardSec", "skip2Enabled", "skip2BackSec", "skip2ForwardSec",
        "chaptersShown", "bookmarksShown", "stopsShown", "notesShown", "stopDelaySec", "settleMin", "sleepFadeSec",
        "shakeAddsMin", "nightSleep", "nightFromMin", "nightToMin", "nightSleepMin", "equalizer", "customGains",
        "customName", "savedCurves", "balance", "dailyGoalMin", "weeklyGoalMin", "goalReminderHour", "queueSeries",
        "smartSpeed", "voiceBoost", "bookmarksByDate", "showIdentificationNotes",
    )

    /** The app settings that are a matter of taste; window layouts, the port and sync's own switches stay. */
    private val APP = listOf(
        "language", "view", "descending", "recentShown", "recentCollapsed", "searchRegion", "coverDownload",
        "descriptionDownload", "ratingDownload", "theme", "sectionStyle", "topRowIcons",
    )

    /**
     * The when has no else branch, so a new SettingsProgram constant will not compile until it
     * gets its own list here.
     */
    fun of(program: SettingsProgram): List<String> = when (program) {
        SettingsProgram.DESKTOP -> PLAYBACK + APP
    }
}
