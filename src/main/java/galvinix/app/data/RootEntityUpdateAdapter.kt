/*
 * Updates the roots row with the entity's id, setting treeUri, displayName and lastScanAt. OR
 * ABORT fails the statement on a constraint conflict.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class RootEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<RootEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `roots` SET `id` = ?,`treeUri` = ?,`displayName` = ?,`lastScanAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: RootEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.treeUri)
    statement.bindText(3, entity.displayName)
    // A null lastScanAt is stored as SQL NULL rather than 0, so null and 0 stay distinct in the
    // table.
    val _tmpLastScanAt: Long? = entity.lastScanAt
    if (_tmpLastScanAt == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpLastScanAt)
    }
    // This WHERE id is the same value as position 1, so the row's id stays the same.
    statement.bindLong(5, entity.id)
  }
}
