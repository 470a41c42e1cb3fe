/*
 * With no settings stored, a plan is off, at minute 180 (03:00), on Sunday.
 */
package galvinix.app.backup

import java.time.DayOfWeek
import kotlinx.serialization.Serializable

/** When backups are made on their own: never, every day or every week on [day], at [minute] of the day. */
@Serializable
data class BackupPlan(
    val kind: Kind = Kind.OFF,
    val minute: Int = 3 * 60,
    val day: DayOfWeek = DayOfWeek.SUNDAY,
) {
    /**
     * OFF makes BackupSchedule never due.
     */
    enum class Kind { OFF, DAILY, WEEKLY }
}
