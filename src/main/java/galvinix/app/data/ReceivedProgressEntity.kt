package galvinix.app.data

import androidx.room.Entity

/** The time of the last progress received through sync for a book. */
@Entity(tableName = "received_progress", primaryKeys = ["bookKey"])
data class ReceivedProgressEntity(val bookKey: String, val updatedAt: Long)
