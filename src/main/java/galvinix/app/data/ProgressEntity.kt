package galvinix.app.data

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** Where listening to a book stands, with the player settings kept for it. */
@Serializable
@Entity(tableName = "progress", primaryKeys = ["bookKey"])
data class ProgressEntity(
    val bookKey: String,
    val positionMs: Long,
    val updatedAt: Long,
    val speed: Float?,
    val finished: Boolean,
    val lastPlayedAt: Long?,
    val speedAt: Long = 0,
    val equalizer: String? = null,
    val equalizerAt: Long = 0,
)
