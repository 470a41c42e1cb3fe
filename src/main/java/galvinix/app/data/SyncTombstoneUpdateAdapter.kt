/*
 * Updates the time of a sync tombstone, finding the row by its (kind, id) key.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncTombstoneUpdateAdapter : EntityDeleteOrUpdateAdapter<SyncTombstoneEntity>() {
  /** The update half of the tombstone upsert: the row of the same (kind, id) takes the new time. */
  protected override fun createQuery(): String =
      "UPDATE `sync_tombstones` SET `kind` = ?,`id` = ?,`at` = ? WHERE `kind` = ? AND `id` = ?"

  /**
   * Parameters 1 to 3 set the columns and 4 to 5 select the row. The key columns are rewritten
   * with their own values, so only at changes.
   */
  protected override fun bind(statement: SQLiteStatement, entity: SyncTombstoneEntity) {
    statement.bindText(1, entity.kind)
    statement.bindText(2, entity.id)
    statement.bindLong(3, entity.at)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.id)
  }
}
