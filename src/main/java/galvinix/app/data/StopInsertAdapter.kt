/*
 * Inserts a StopEntity into stops and lets SQLite assign the id of a new row. An id that already
 * exists makes the insert abort on the key conflict.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class StopInsertAdapter : EntityInsertAdapter<StopEntity>() {
  /** nullif turns an id of 0 into NULL, so SQLite assigns the next id. */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `stops` (`id`,`bookKey`,`positionMs`,`chapterIndex`,`at`,`deviceId`,`settled`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StopEntity) {
    // The id is bound as it is; the query maps 0 to NULL.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.bookKey)
    statement.bindLong(3, entity.positionMs)
    statement.bindLong(4, entity.chapterIndex.toLong())
    statement.bindLong(5, entity.at)
    statement.bindText(6, entity.deviceId)
    // SQLite has no boolean type, so settled is stored as 1 or 0.
    val _tmp: Int = if (entity.settled) 1 else 0
    statement.bindLong(7, _tmp.toLong())
  }
}
