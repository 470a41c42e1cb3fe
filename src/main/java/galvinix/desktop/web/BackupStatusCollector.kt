/*
 * Publishes on each backup status change, but the event carries no status, only an empty backup
 * event.
 */
package galvinix.desktop.web

import galvinix.app.backup.BackupStatus

import kotlinx.coroutines.flow.FlowCollector

internal class BackupStatusCollector(private val events: Events) :
    FlowCollector<BackupStatus> {
    /**
     * The status value is ignored; every emission publishes an empty backup event.
     */
    override suspend fun emit(value: BackupStatus) {
        events.publish("backup", "{}")
    }
}
