package galvinix.app.data

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** Listening time of one device on one [day] (`yyyy-MM-dd`). */
@Serializable
@Entity(tableName = "listening_days", primaryKeys = ["deviceId", "day"])
data class ListeningEntity(val deviceId: String, val day: String, val ms: Long)
