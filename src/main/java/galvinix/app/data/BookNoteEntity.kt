package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** A note on a book; [uid] names it across devices and is unique. */
@Serializable
@Entity(tableName = "book_notes", indices = [Index("bookKey"), Index("uid", unique = true)])
data class BookNoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uid: String,
    val bookKey: String,
    val bookTitle: String,
    val bookAuthors: String,
    val title: String,
    val text: String,
    val createdAt: Long,
    val changedAt: Long,
    val deviceId: String,
) {
    /**
     * These statements must match the entity's fields and indexes. IF NOT EXISTS lets them run
     * against a database that already has the table, and the unique uid index makes a second note
     * with the same uid fail to insert.
     */
    companion object {
        /** The table and its indexes, exactly as the database creates them. */
        val CREATE_ALL: List<String> = listOf(
            "CREATE TABLE IF NOT EXISTS `book_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `bookTitle` TEXT NOT NULL, `bookAuthors` TEXT NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `changedAt` INTEGER NOT NULL, `deviceId` TEXT NOT NULL)",
            "CREATE INDEX IF NOT EXISTS `index_book_notes_bookKey` ON `book_notes` (`bookKey`)",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_book_notes_uid` ON `book_notes` (`uid`)",
        )
    }
}
