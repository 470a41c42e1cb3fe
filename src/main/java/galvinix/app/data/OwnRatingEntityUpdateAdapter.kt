/*
 * Updates the own_ratings row whose bookKey equals the entity's, rewriting bookKey, stars and at.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class OwnRatingEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<OwnRatingEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `own_ratings` SET `bookKey` = ?,`stars` = ?,`at` = ? WHERE `bookKey` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: OwnRatingEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.stars.toLong())
    statement.bindLong(3, entity.at)
    // bookKey is also used in WHERE, so this adapter cannot change a row's bookKey.
    statement.bindText(4, entity.bookKey)
  }
}
