package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A library folder: [treeUri] is its `file:` URI, without a trailing slash. */
@Entity(tableName = "roots")
data class RootEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val treeUri: String,
    val displayName: String,
    val lastScanAt: Long? = null,
)
