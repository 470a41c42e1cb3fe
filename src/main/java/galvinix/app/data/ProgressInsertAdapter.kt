/*
 * Stores a ProgressEntity as a new row in the progress table, binding nine values in column order.
 * speed, lastPlayedAt and equalizer may be absent and then become SQL NULL. finished is stored as
 * 1 or 0. The speedAt and equalizerAt times are always present and bound as longs.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ProgressInsertAdapter : EntityInsertAdapter<ProgressEntity>() {
  /**
   * The nine placeholders match bind's indices 1 to 9 in this column order.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `progress` (`bookKey`,`positionMs`,`updatedAt`,`speed`,`finished`,`lastPlayedAt`,`speedAt`,`equalizer`,`equalizerAt`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun `bind`(statement: SQLiteStatement, entity: ProgressEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.positionMs)
    statement.bindLong(3, entity.updatedAt)
    // The Float speed is widened to a double for binding. For example, 1.1f is stored as
    // 1.100000023841858, not exactly 1.1.
    val _tmpSpeed: Float? = entity.speed
    if (_tmpSpeed == null) {
      statement.bindNull(4)
    } else {
      statement.bindDouble(4, _tmpSpeed.toDouble())
    }
    // finished is stored as an integer: true binds 1 and false binds 0.
    val _tmp: Int = if (entity.finished) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    val _tmpLastPlayedAt: Long? = entity.lastPlayedAt
    if (_tmpLastPlayedAt == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpLastPlayedAt)
    }
    statement.bindLong(7, entity.speedAt)
    val _tmpEqualizer: String? = entity.equalizer
    if (_tmpEqualizer == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpEqualizer)
    }
    statement.bindLong(9, entity.equalizerAt)
  }
}
