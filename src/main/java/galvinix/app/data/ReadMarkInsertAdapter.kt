/*
 * Writes a ReadMarkEntity into read_marks, binding its book key, time and device.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ReadMarkInsertAdapter : EntityInsertAdapter<ReadMarkEntity>() {
  /** OR REPLACE: marking a book read again replaces its mark. */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `read_marks` (`bookKey`,`readAt`,`deviceId`) VALUES (?,?,?)"

  /**
   * Indices 1 to 3 follow the order of the column list in createQuery.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ReadMarkEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.readAt)
    statement.bindText(3, entity.deviceId)
  }
}
