/*
 * Overwrites every column of the progress row whose bookKey equals the entity's key. Indices 1 to
 * 9 carry the same values as the insert adapter, and index 10 repeats bookKey for the WHERE
 * clause, so the key itself never changes. If no row matches, the statement changes nothing.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class ProgressUpdateAdapter : EntityDeleteOrUpdateAdapter<ProgressEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `progress` SET `bookKey` = ?,`positionMs` = ?,`updatedAt` = ?,`speed` = ?,`finished` = ?,`lastPlayedAt` = ?,`speedAt` = ?,`equalizer` = ?,`equalizerAt` = ? WHERE `bookKey` = ?"

  protected override fun `bind`(statement: SQLiteStatement, entity: ProgressEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.positionMs)
    statement.bindLong(3, entity.updatedAt)
    // A null speed clears the stored speed to NULL rather than keeping the old value, because
    // every column is rewritten.
    val _tmpSpeed: Float? = entity.speed
    if (_tmpSpeed == null) {
      statement.bindNull(4)
    } else {
      statement.bindDouble(4, _tmpSpeed.toDouble())
    }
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
    // The WHERE key, bound from the same entity as index 1.
    statement.bindText(10, entity.bookKey)
  }
}
