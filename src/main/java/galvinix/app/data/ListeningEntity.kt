package galvinix.app.data

import androidx.room.Entity

/** Listening time of one device on one [day] (`yyyy-MM-dd`). */
@Entity(tableName = "listening_days", primaryKeys = ["deviceId", "day"])
data class ListeningEntity(val deviceId: String, val day: String, val ms: Long)
