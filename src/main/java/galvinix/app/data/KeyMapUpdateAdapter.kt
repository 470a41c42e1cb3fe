/*
 * Rewrites the key_map row found by oldKey. oldKey is bound both as the new value (index 1) and in
 * the WHERE clause (index 3), so only newKey can actually change.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class KeyMapUpdateAdapter : EntityDeleteOrUpdateAdapter<KeyMapEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `key_map` SET `oldKey` = ?,`newKey` = ? WHERE `oldKey` = ?"

  protected override fun `bind`(statement: SQLiteStatement, entity: KeyMapEntity) {
    statement.bindText(1, entity.oldKey)
    statement.bindText(2, entity.newKey)
    statement.bindText(3, entity.oldKey)
  }
}
