/*
 * Turns ListeningStats into the serializable strings and numbers of the statistics page. Durations
 * go through ListeningText, each goal becomes words and a fill share, and each of the seven days
 * gets a short weekday label in the given locale.
 */
package galvinix.app.stats

import galvinix.app.ui.TextSource
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * The statistics page: today, this week and all time as words; each goal as words (null when
 * none) with the share of it reached, 0 to 1; and a bar per day of the last week.
 */
@Serializable
data class StatsView(
    val today: String,
    val week: String,
    val total: String,
    val dailyGoal: String?,
    val weeklyGoal: String?,
    val todayShare: Float,
    val weekShare: Float,
    val days: List<Day>,
) {
    @Serializable
    data class Day(val label: String, val ms: Long, val text: String)

    companion object {
        fun of(stats: ListeningStats, t: TextSource, locale: Locale): StatsView {
            // A 30 min goal with 45 min listened gives 45 / 30 = 1.5, capped to 1; a goal of 0
            // gives 0 instead of a division by zero.
            fun share(ms: Long, goalMin: Int) = if (goalMin == 0) 0f else (ms / (goalMin * 60_000f)).coerceAtMost(1f)
            // A goal of 0 or below becomes null.
            fun goal(min: Int) = min.takeIf { it > 0 }?.let { ListeningText.duration(it * 60_000L, t) }
            return StatsView(
                ListeningText.duration(stats.todayMs, t),
                ListeningText.duration(stats.weekMs, t),
                ListeningText.duration(stats.totalMs, t),
                goal(stats.dailyGoalMin),
                goal(stats.weeklyGoalMin),
                share(stats.todayMs, stats.dailyGoalMin),
                share(stats.weekMs, stats.weeklyGoalMin),
                stats.days.map { (day, ms) -> Day(day.dayOfWeek.getDisplayName(TextStyle.SHORT, locale), ms, ListeningText.duration(ms, t)) },
            )
        }
    }
}
