/*
 * Writes a BookNoteEntity into book_notes with INSERT OR REPLACE, so a row that conflicts on a
 * unique key is replaced instead of failing. Room gets the SQL from createQuery and calls bind for
 * each entity to fill the ten placeholders in column order.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class BookNoteEntityInsertAdapter : EntityInsertAdapter<BookNoteEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `book_notes` (`id`,`uid`,`bookKey`,`bookTitle`,`bookAuthors`,`title`,`text`,`createdAt`,`changedAt`,`deviceId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: BookNoteEntity) {
    // An id of 0 becomes NULL through nullif(?, 0), which lets the database assign the id. Any
    // other id is written as given.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.uid)
    statement.bindText(3, entity.bookKey)
    statement.bindText(4, entity.bookTitle)
    statement.bindText(5, entity.bookAuthors)
    statement.bindText(6, entity.title)
    statement.bindText(7, entity.text)
    statement.bindLong(8, entity.createdAt)
    statement.bindLong(9, entity.changedAt)
    statement.bindText(10, entity.deviceId)
  }
}
