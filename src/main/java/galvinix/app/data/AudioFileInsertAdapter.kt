/*
 * Writes AudioFileEntity rows. createQuery gives an insert with fourteen placeholders, and bind
 * fills them in the same column order. Nullable title, codec and bitrate bind SQL NULL when they
 * are absent, and order is widened to a long. Adding a column means changing both the column list
 * and the bind indexes together.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AudioFileInsertAdapter : EntityInsertAdapter<AudioFileEntity>() {
  /**
   * OR REPLACE: a file stored again under the same (bookKey, relPath) takes the old row's place.
   * `order` is quoted because it is an SQL keyword.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `audio_files` (`bookKey`,`relPath`,`uri`,`order`,`size`,`durationSec`,`startOffsetSec`,`chaptersJson`,`title`,`mtime`,`tagsJson`,`hasCover`,`codec`,`bitrate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes start at 1 and must follow the column order of createQuery; a shifted index would
   * write values into the wrong columns.
   */
  protected override fun bind(statement: SQLiteStatement, entity: AudioFileEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindText(2, entity.relPath)
    statement.bindText(3, entity.uri)
    statement.bindLong(4, entity.order.toLong())
    statement.bindLong(5, entity.size)
    statement.bindDouble(6, entity.durationSec)
    statement.bindDouble(7, entity.startOffsetSec)
    statement.bindText(8, entity.chaptersJson)
    val _tmpTitle: String? = entity.title
    if (_tmpTitle == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpTitle)
    }
    statement.bindLong(10, entity.mtime)
    statement.bindText(11, entity.tagsJson)
    // SQLite has no boolean type, so hasCover is stored as 1 or 0.
    val _tmp: Int = if (entity.hasCover) 1 else 0
    statement.bindLong(12, _tmp.toLong())
    val _tmpCodec: String? = entity.codec
    if (_tmpCodec == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpCodec)
    }
    val _tmpBitrate: Int? = entity.bitrate
    if (_tmpBitrate == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpBitrate.toLong())
    }
  }
}
