/*
 * Folds per-device, per-day listening rows into the totals of the statistics page; the goals pass
 * through unchanged.
 */
package galvinix.app.stats

import galvinix.app.data.ListeningEntity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Listening time of all devices added up: [days] are the last seven days up to today, oldest
 * first; the week starts on Monday. The goals are in minutes, 0 for none.
 */
data class ListeningStats(
    val todayMs: Long,
    val weekMs: Long,
    val totalMs: Long,
    val days: List<Pair<LocalDate, Long>>,
    val dailyGoalMin: Int,
    val weeklyGoalMin: Int,
) {
    companion object {
        fun of(rows: List<ListeningEntity>, today: LocalDate, dailyGoalMin: Int, weeklyGoalMin: Int): ListeningStats {
            // Rows of one day from different devices are summed; a day string that LocalDate.parse
            // cannot read throws.
            val byDay = rows.groupBy({ LocalDate.parse(it.day) }, { it.ms }).mapValues { it.value.sum() }
            // For a Wednesday the week covers Monday to Wednesday, and rows dated after today
            // count only in the total.
            val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            return ListeningStats(
                byDay[today] ?: 0,
                byDay.filterKeys { it in monday..today }.values.sum(),
                byDay.values.sum(),
                (6L downTo 0L).map { today.minusDays(it).let { day -> day to (byDay[day] ?: 0) } },
                dailyGoalMin,
                weeklyGoalMin,
            )
        }
    }
}
