package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A stored description of a book; [kind] is "downloaded" or "custom". */
@Entity(tableName = "descriptions", indices = [Index("bookKey")])
data class DescriptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    val kind: String,
    val text: String,
    val source: String? = null,
    val language: String? = null,
    val pageUrl: String? = null,
    val addedAt: Long = 0,
)
