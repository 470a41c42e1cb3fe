/*
 * Inserts one received_progress row that records a bookKey with its updatedAt time. No conflict
 * clause is given, so a constraint violation aborts the insert.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ReceivedProgressInsertAdapter : EntityInsertAdapter<ReceivedProgressEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `received_progress` (`bookKey`,`updatedAt`) VALUES (?,?)"

  protected override fun `bind`(statement: SQLiteStatement, entity: ReceivedProgressEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.updatedAt)
  }
}
