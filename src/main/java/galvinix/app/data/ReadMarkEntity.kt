package galvinix.app.data

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** A book marked as read. */
@Serializable
@Entity(tableName = "read_marks", primaryKeys = ["bookKey"])
data class ReadMarkEntity(val bookKey: String, val readAt: Long, val deviceId: String)
