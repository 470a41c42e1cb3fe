/*
 * Binds a RatingEntity's nine fields, in column order, to the positional parameters of a plain
 * INSERT into the ratings table. The nullable average, source, page and found title become SQL
 * NULL instead of a default value.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RatingEntityInsertAdapter : EntityInsertAdapter<RatingEntity>() {
  /**
   * The insert half of the rating upsert. It has no conflict clause: a book that already has a
   * rating fails here, and RatingEntityUpdateAdapter updates it instead.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `ratings` (`bookKey`,`average`,`count`,`source`,`pageUrl`,`title`,`authors`,`at`,`foundTitle`) VALUES (?,?,?,?,?,?,?,?,?)"

  /**
   * Parameter indices are 1-based and must follow the column list of createQuery. Reordering one
   * without the other stores values in the wrong columns.
   */
  protected override fun bind(statement: SQLiteStatement, entity: RatingEntity) {
    // A null text binds SQL NULL, not an empty string.
    fun text(index: Int, value: String?) = if (value == null) statement.bindNull(index) else statement.bindText(index, value)
    statement.bindText(1, entity.bookKey)
    val _tmpAverage: Double? = entity.average
    if (_tmpAverage == null) {
      statement.bindNull(2)
    } else {
      statement.bindDouble(2, _tmpAverage)
    }
    statement.bindLong(3, entity.count.toLong())
    text(4, entity.source)
    text(5, entity.pageUrl)
    statement.bindText(6, entity.title)
    statement.bindText(7, entity.authors)
    statement.bindLong(8, entity.at)
    text(9, entity.foundTitle)
  }
}
