package galvinix.app.data

import androidx.room.Entity

/** When descriptions were last searched for a book. */
@Entity(tableName = "description_attempts", primaryKeys = ["bookKey"])
data class DescriptionAttemptEntity(val bookKey: String, val at: Long)
