package galvinix.app.data

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** The identity a user confirmed for a book; a rescan keeps it over what detection finds. */
@Serializable
@Entity(tableName = "confirmations", primaryKeys = ["bookKey"])
data class ConfirmationEntity(
    val bookKey: String,
    val title: String,
    val subtitle: String?,
    /** Names as in [BookEntity.names]. */
    val authors: String,
    val narrators: String,
    val series: String?,
    val sequence: String?,
    val year: String?,
    val language: String?,
    val description: String?,
    val form: String?,
    val url: String?,
    val source: String?,
    val confirmedAt: Long,
    val deviceId: String,
    val imageUrl: String?,
)
