/*
 * Inserts a row into own_ratings with a plain INSERT, so SQLite's default ABORT applies on a
 * conflict.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OwnRatingEntityInsertAdapter : EntityInsertAdapter<OwnRatingEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `own_ratings` (`bookKey`,`stars`,`at`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OwnRatingEntity) {
    statement.bindText(1, entity.bookKey)
    // stars is widened to Long because integers are bound as 64-bit.
    statement.bindLong(2, entity.stars.toLong())
    statement.bindLong(3, entity.at)
  }
}
