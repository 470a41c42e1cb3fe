/*
 * Finds the plan's latest slot at or before now and reports due when the last scheduled backup
 * came before it.
 */
package galvinix.app.backup

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** When a [BackupPlan] calls for a backup. */
object BackupSchedule {
    /**
     * True when the plan's latest time at or before [now] came after [lastScheduled], the last
     * scheduled backup (or the saving of the plan); a time missed while the program was off is due
     * at the next check.
     */
    fun due(now: ZonedDateTime, plan: BackupPlan, lastScheduled: Long): Boolean {
        if (plan.kind == BackupPlan.Kind.OFF) return false
        val weekly = plan.kind == BackupPlan.Kind.WEEKLY
        // Today at the plan's minute in now's zone; minute 180 gives 03:00.
        var slot = now.toLocalDate().atTime(plan.minute / 60, plan.minute % 60).atZone(now.zone)
        if (weekly) slot = slot.with(TemporalAdjusters.previousOrSame(plan.day))
        // Daily at 03:00, checked at 02:00 on a Tuesday: today's slot lies ahead, so Monday 03:00
        // is used. A weekly slot steps back a whole week the same way.
        if (slot.isAfter(now)) slot = slot.minus(1, if (weekly) ChronoUnit.WEEKS else ChronoUnit.DAYS)
        return lastScheduled < slot.toInstant().toEpochMilli()
    }
}
