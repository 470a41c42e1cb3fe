/*
 * Inserts a RootEntity into the roots table, skipping the row without an error if it would break a
 * constraint.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RootInsertAdapter : EntityInsertAdapter<RootEntity>() {
  /**
   * nullif(?, 0) turns an id of 0 into NULL before it is inserted, while any other id goes in as
   * given. For example, id 0 binds NULL and id 5 binds 5. OR IGNORE drops a conflicting row
   * instead of failing.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `roots` (`id`,`treeUri`,`displayName`,`lastScanAt`) VALUES (nullif(?, 0),?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RootEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.treeUri)
    statement.bindText(3, entity.displayName)
    // lastScanAt is optional, and a null value is stored as NULL.
    val _tmpLastScanAt: Long? = entity.lastScanAt
    if (_tmpLastScanAt == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpLastScanAt)
    }
  }
}
