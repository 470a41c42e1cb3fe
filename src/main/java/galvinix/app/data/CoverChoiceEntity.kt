package galvinix.app.data

import androidx.room.Entity

/** The cover a user chose: [kind] "folder" (ref a relPath), "cover" (ref a cover id) or "none". */
@Entity(tableName = "cover_choices", primaryKeys = ["bookKey"])
data class CoverChoiceEntity(val bookKey: String, val kind: String, val ref: String? = null)
