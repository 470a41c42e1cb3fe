/*
 * Rewrites the ratings row matched by bookKey with the nine columns of a RatingEntity. The tenth
 * placeholder repeats bookKey for WHERE. There is no conflict clause, so SQLite's default ABORT
 * applies.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class RatingEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<RatingEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `ratings` SET `bookKey` = ?,`average` = ?,`count` = ?,`source` = ?,`pageUrl` = ?,`title` = ?,`authors` = ?,`at` = ?,`foundTitle` = ? WHERE `bookKey` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: RatingEntity) {
    statement.bindText(1, entity.bookKey)
    // A null average is bound as SQL NULL, not 0.0. Otherwise it is bound with bindDouble.
    val _tmpAverage: Double? = entity.average
    if (_tmpAverage == null) {
      statement.bindNull(2)
    } else {
      statement.bindDouble(2, _tmpAverage)
    }
    // The Int count is widened to Long for binding.
    statement.bindLong(3, entity.count.toLong())
    val _tmpSource: String? = entity.source
    if (_tmpSource == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpSource)
    }
    val _tmpPageUrl: String? = entity.pageUrl
    if (_tmpPageUrl == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpPageUrl)
    }
    statement.bindText(6, entity.title)
    statement.bindText(7, entity.authors)
    statement.bindLong(8, entity.at)
    // foundTitle may be null, unlike title and authors, which are always bound as text.
    val _tmpFoundTitle: String? = entity.foundTitle
    if (_tmpFoundTitle == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpFoundTitle)
    }
    statement.bindText(10, entity.bookKey)
  }
}
