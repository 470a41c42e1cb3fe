package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A stored cover image file of a book; [kind] is "picked", "embedded" or "downloaded". */
@Entity(tableName = "covers", indices = [Index("bookKey")])
data class CoverEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    val kind: String,
    /** The image file's absolute path. */
    val path: String,
    val source: String? = null,
    val imageUrl: String? = null,
    val addedAt: Long,
)
