package galvinix.app.backup

import java.time.DayOfWeek
import kotlinx.serialization.Serializable

/** When scheduled backups run: never, daily at [minute] of the day, or weekly on [day] at [minute]. */
@Serializable
data class BackupPlan(
    val kind: Kind = Kind.OFF,
    val minute: Int = 3 * 60,
    val day: DayOfWeek = DayOfWeek.SUNDAY,
) {
    enum class Kind { OFF, DAILY, WEEKLY }
}
