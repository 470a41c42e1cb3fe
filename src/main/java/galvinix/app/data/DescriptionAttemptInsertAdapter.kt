/*
 * Records when a book's descriptions were last searched for, one row for each book key.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DescriptionAttemptInsertAdapter : EntityInsertAdapter<DescriptionAttemptEntity>() {
  /** OR REPLACE: only the latest search of a book is kept. */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `description_attempts` (`bookKey`,`at`) VALUES (?,?)"

  /**
   * The time goes in as a long into the second placeholder.
   */
  protected override fun bind(statement: SQLiteStatement, entity: DescriptionAttemptEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.at)
  }
}
