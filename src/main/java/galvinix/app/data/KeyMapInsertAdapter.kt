/*
 * Inserts one key_map row that pairs an oldKey with a newKey. Index 1 binds oldKey and index 2
 * binds newKey, with no conflict clause.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class KeyMapInsertAdapter : EntityInsertAdapter<KeyMapEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `key_map` (`oldKey`,`newKey`) VALUES (?,?)"

  protected override fun `bind`(statement: SQLiteStatement, entity: KeyMapEntity) {
    statement.bindText(1, entity.oldKey)
    statement.bindText(2, entity.newKey)
  }
}
