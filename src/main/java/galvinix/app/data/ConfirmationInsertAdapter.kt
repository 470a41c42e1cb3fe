/*
 * Writes a book's confirmed identity to the confirmations table, one row for each book key,
 * binding the sixteen columns in the order the insert lists them.
 */
package galvinix.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ConfirmationInsertAdapter : EntityInsertAdapter<ConfirmationEntity>() {
  /** OR REPLACE: a book has one confirmation, and a new one takes the old one's place. */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `confirmations` (`bookKey`,`title`,`subtitle`,`authors`,`narrators`,`series`,`sequence`,`year`,`language`,`description`,`form`,`url`,`source`,`confirmedAt`,`deviceId`,`imageUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Required texts bind directly and nullable ones go through the local text helper; confirmedAt
   * is the only number.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ConfirmationEntity) {
    // A null text binds SQL NULL, not an empty string.
    fun text(index: Int, value: String?) = if (value == null) statement.bindNull(index) else statement.bindText(index, value)
    statement.bindText(1, entity.bookKey)
    statement.bindText(2, entity.title)
    text(3, entity.subtitle)
    statement.bindText(4, entity.authors)
    statement.bindText(5, entity.narrators)
    text(6, entity.series)
    text(7, entity.sequence)
    text(8, entity.year)
    text(9, entity.language)
    text(10, entity.description)
    text(11, entity.form)
    text(12, entity.url)
    text(13, entity.source)
    statement.bindLong(14, entity.confirmedAt)
    statement.bindText(15, entity.deviceId)
    text(16, entity.imageUrl)
  }
}
