/*
 * Inserts a CoverEntity into covers, aborting on a constraint conflict. Bind positions 1–7 must
 * stay in step with the column list in createQuery.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CoverEntityInsertAdapter : EntityInsertAdapter<CoverEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `covers` (`id`,`bookKey`,`kind`,`path`,`source`,`imageUrl`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CoverEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.bookKey)
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.path)
    // source and imageUrl are optional. When one is null it is bound as SQL NULL at its own
    // position, so positions 5 and 6 stay aligned with their columns either way.
    val _tmpSource: String? = entity.source
    if (_tmpSource == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpSource)
    }
    val _tmpImageUrl: String? = entity.imageUrl
    if (_tmpImageUrl == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpImageUrl)
    }
    statement.bindLong(7, entity.addedAt)
  }
}
