/*
 * Inserts one sync_tombstones row made of a text kind, a text id and a long at value, bound in
 * that order. A plain INSERT has no conflict clause, so a constraint violation aborts the
 * statement.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncTombstoneInsertAdapter : EntityInsertAdapter<SyncTombstoneEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `sync_tombstones` (`kind`,`id`,`at`) VALUES (?,?,?)"

  protected override fun `bind`(statement: SQLiteStatement, entity: SyncTombstoneEntity) {
    statement.bindText(1, entity.kind)
    statement.bindText(2, entity.id)
    statement.bindLong(3, entity.at)
  }
}
