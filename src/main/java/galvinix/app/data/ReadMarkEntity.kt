package galvinix.app.data

import androidx.room.Entity

/** A book marked as read. */
@Entity(tableName = "read_marks", primaryKeys = ["bookKey"])
data class ReadMarkEntity(val bookKey: String, val readAt: Long, val deviceId: String)
