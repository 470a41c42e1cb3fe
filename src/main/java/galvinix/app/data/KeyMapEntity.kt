package galvinix.app.data

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** A book key that changed, and the key that replaced it. */
@Serializable
@Entity(tableName = "key_map", primaryKeys = ["oldKey"])
data class KeyMapEntity(val oldKey: String, val newKey: String)
