/*
 * Inserts a DescriptionEntity into descriptions with OR ABORT. Room takes the SQL from createQuery
 * and calls bind for each entity, filling eight placeholders by position.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DescriptionEntityInsertAdapter : EntityInsertAdapter<DescriptionEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `descriptions` (`id`,`bookKey`,`kind`,`text`,`source`,`language`,`pageUrl`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DescriptionEntity) {
    // Bound to nullif(?, 0), so an id of 0 lets the database assign the id.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.bookKey)
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.text)
    // source, language and pageUrl are nullable. Each one is bound as SQL NULL when null, which
    // keeps it at position 5, 6 or 7.
    val _tmpSource: String? = entity.source
    if (_tmpSource == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpSource)
    }
    val _tmpLanguage: String? = entity.language
    if (_tmpLanguage == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpLanguage)
    }
    val _tmpPageUrl: String? = entity.pageUrl
    if (_tmpPageUrl == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpPageUrl)
    }
    statement.bindLong(8, entity.addedAt)
  }
}
