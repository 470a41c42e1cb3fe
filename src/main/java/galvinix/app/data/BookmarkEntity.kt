package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** A bookmark; [uid] names it across devices, [noteAt] is when its note last changed. */
@Serializable
@Entity(tableName = "bookmarks", indices = [Index("bookKey")])
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    val positionMs: Long,
    val note: String? = null,
    val at: Long,
    val uid: String = "",
    val noteAt: Long = 0,
    val deviceId: String = "",
)
