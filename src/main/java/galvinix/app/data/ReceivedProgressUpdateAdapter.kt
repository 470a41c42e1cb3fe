/*
 * Sets updatedAt on the received_progress row keyed by bookKey. bookKey is bound both as the new
 * value and in the WHERE clause, so only updatedAt actually changes, and nothing happens when no
 * row has that key.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class ReceivedProgressUpdateAdapter :
    EntityDeleteOrUpdateAdapter<ReceivedProgressEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `received_progress` SET `bookKey` = ?,`updatedAt` = ? WHERE `bookKey` = ?"

  protected override fun `bind`(statement: SQLiteStatement, entity: ReceivedProgressEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.updatedAt)
    statement.bindText(3, entity.bookKey)
  }
}
