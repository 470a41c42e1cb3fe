/*
 * Writes a book's cover choice row, binding ref as SQL NULL when the choice carries none.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CoverChoiceInsertAdapter : EntityInsertAdapter<CoverChoiceEntity>() {
  /** OR REPLACE: a book has one cover choice, and a new one takes the old one's place. */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cover_choices` (`bookKey`,`kind`,`ref`) VALUES (?,?,?)"

  /**
   * Placeholders start at 1 and follow the column order bookKey, kind, ref.
   */
  protected override fun bind(statement: SQLiteStatement, entity: CoverChoiceEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindText(2, entity.kind)
    val _tmpRef: String? = entity.ref
    if (_tmpRef == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpRef)
    }
  }
}
