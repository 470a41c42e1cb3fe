package galvinix.app.data

import androidx.room.Entity

/** An online rating found for a book, with the title and authors it was searched for. */
@Entity(tableName = "ratings", primaryKeys = ["bookKey"])
data class RatingEntity(
    val bookKey: String,
    val average: Double?,
    val count: Int,
    val source: String?,
    val pageUrl: String?,
    val title: String,
    val authors: String,
    val at: Long,
    val foundTitle: String? = null,
)
