package galvinix.app.data

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** The user's own stars for a book, 0 for none. */
@Serializable
@Entity(tableName = "own_ratings", primaryKeys = ["bookKey"])
data class OwnRatingEntity(val bookKey: String, val stars: Int, val at: Long)
