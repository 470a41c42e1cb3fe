/*
 * Tests ListeningStats totals built from per-device, per-day rows, and the text StatsView makes
 * from them. The TextSource echoes its key and arguments, so each assertion shows which key and
 * which numbers the view chose.
 */
package galvinix.app.stats

import galvinix.app.data.ListeningEntity
import galvinix.app.ui.TextSource
import java.time.LocalDate
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

class ListeningStatsTest {
    private val t = object : TextSource {
        // For example, text("listening_min", 15) gives "listening_min[15]".
        override fun text(key: String, vararg args: Any) = "$key${args.toList()}"
        // The count n is dropped; only key and args appear.
        override fun plural(key: String, n: Int, vararg args: Any) = text(key, *args)
    }

    @Test
    fun `a week of listening adds up per day and week against the goals`() {
        val min = 60_000L
        // Sunday 9 June to Wednesday 12 June 2024, from this device and a phone.
        val rows = listOf(
            ListeningEntity("", "2024-06-09", 50 * min),
            ListeningEntity("", "2024-06-10", 20 * min),
            ListeningEntity("phone", "2024-06-10", 25 * min),
            ListeningEntity("", "2024-06-12", 10 * min),
            ListeningEntity("phone", "2024-06-12", 5 * min),
            ListeningEntity("", "2024-05-01", 90 * min),
        )
        // Today is 12 June; the goals are 30 and 120 minutes.
        val stats = ListeningStats.of(rows, LocalDate.of(2024, 6, 12), 30, 120)
        // 10 + 5 minutes on 12 June, from both devices.
        assertEquals(15 * min, stats.todayMs)
        // The week starts on Monday 10 June, so Sunday's 50 minutes are left out: 45 + 15 = 60.
        assertEquals(60 * min, stats.weekMs)
        // 50 + 20 + 25 + 10 + 5 + 90 = 200, May included.
        assertEquals(200 * min, stats.totalMs)
        // Seven days from 6 to 12 June, with both devices summed per day.
        assertEquals(listOf(0L, 0L, 0L, 50 * min, 45 * min, 0L, 15 * min), stats.days.map { it.second })
        assertEquals(LocalDate.of(2024, 6, 6), stats.days.first().first)

        val view = StatsView.of(stats, t, Locale.ENGLISH)
        assertEquals("listening_min[15]", view.today)
        // 60 minutes is shown as whole hours.
        assertEquals("listening_h[1]", view.week)
        // 200 minutes is 3 h 20 min.
        assertEquals("listening_h_min[3, 20]", view.total)
        assertEquals("listening_min[30]", view.dailyGoal)
        // 15 / 30 and 60 / 120.
        assertEquals(0.5f, view.todayShare)
        assertEquals(0.5f, view.weekShare)
        assertEquals("Wed", view.days.last().label)
        // A daily goal of 0 shows no goal text.
        assertEquals(null, StatsView.of(stats.copy(dailyGoalMin = 0), t, Locale.ENGLISH).dailyGoal)
        // 33 becomes 30.
        assertEquals(30, Goals.daily(33))
    }
}
