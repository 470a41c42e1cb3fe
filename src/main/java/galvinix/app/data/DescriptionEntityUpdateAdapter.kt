/*
 * Updates the descriptions row found by id and rewrites every column from the entity, id included.
 * OR ABORT makes a constraint conflict fail the statement. bind fills nine placeholders: eight for
 * SET and the last for WHERE.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class DescriptionEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<DescriptionEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `descriptions` SET `id` = ?,`bookKey` = ?,`kind` = ?,`text` = ?,`source` = ?,`language` = ?,`pageUrl` = ?,`addedAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: DescriptionEntity) {
    // id is set to the same value it is matched by, so the key itself stays the same.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.bookKey)
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.text)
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
    // Position 9 is the WHERE id. An entity whose id matches no row updates nothing.
    statement.bindLong(9, entity.id)
  }
}
