package galvinix.app.data

import androidx.room.Entity

/**
 * The description a user chose: [kind] "files", "custom", "downloaded" (ref a description id) or
 * "none".
 */
@Entity(tableName = "description_choices", primaryKeys = ["bookKey"])
data class DescriptionChoiceEntity(val bookKey: String, val kind: String, val ref: String? = null)
