/*
 * Inserts a BookmarkEntity into bookmarks with OR ABORT, so a constraint conflict fails the
 * statement instead of overwriting. bind fills the eight placeholders in the SQL's column order.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class BookmarkEntityInsertAdapter : EntityInsertAdapter<BookmarkEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `bookmarks` (`id`,`bookKey`,`positionMs`,`note`,`at`,`uid`,`noteAt`,`deviceId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: BookmarkEntity) {
    // A zero id is turned into NULL by nullif, so the database assigns it.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.bookKey)
    statement.bindLong(3, entity.positionMs)
    // note is the only nullable value here. A null note is bound as SQL NULL, not as text.
    val _tmpNote: String? = entity.note
    if (_tmpNote == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpNote)
    }
    statement.bindLong(5, entity.at)
    statement.bindText(6, entity.uid)
    statement.bindLong(7, entity.noteAt)
    statement.bindText(8, entity.deviceId)
  }
}
