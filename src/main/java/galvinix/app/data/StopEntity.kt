package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** A place where listening stopped, kept so that it can be gone back to. */
@Serializable
@Entity(tableName = "stops", indices = [Index("bookKey")])
data class StopEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    val positionMs: Long,
    val chapterIndex: Int,
    val at: Long,
    val deviceId: String,
    val settled: Boolean,
)
