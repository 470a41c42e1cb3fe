/*
 * Builds a full-row UPDATE for books that uses SQLite's OR ABORT conflict rule. On a constraint
 * violation, the statement's own changes are undone and an error is raised, while earlier
 * statements in the same transaction are kept. The bindings are the same as in the plain book
 * update: 27 new values, then the key again at index 28 for the WHERE clause. As a result, bookKey
 * is never changed, and an entity whose key has no row updates nothing.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class BookUpdateOrAbortAdapter : EntityDeleteOrUpdateAdapter<BookEntity>() {
  /**
   * OR ABORT is also SQLite's default behaviour, so the clause states that rule explicitly rather
   * than choosing a different one. The column order must stay in step with bind.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `books` SET `bookKey` = ?,`rootId` = ?,`location` = ?,`locationKind` = ?,`title` = ?,`subtitle` = ?,`authors` = ?,`narrators` = ?,`series` = ?,`sequence` = ?,`year` = ?,`description` = ?,`language` = ?,`identified` = ?,`confidence` = ?,`form` = ?,`durationSec` = ?,`fileCount` = ?,`hasCover` = ?,`coverRelPath` = ?,`coverUri` = ?,`notes` = ?,`candidatesJson` = ?,`lastSeenAt` = ?,`imagesJson` = ?,`addedAt` = ?,`fileDescription` = ? WHERE `bookKey` = ?"

  /**
   * Indices 1 to 27 follow the SET list. Nullable fields such as subtitle, series, year and
   * coverUri bind NULL when absent, and all other values are bound directly.
   */
  protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
    statement.bindText(1, entity.bookKey)
    statement.bindLong(2, entity.rootId)
    statement.bindText(3, entity.location)
    statement.bindText(4, entity.locationKind)
    statement.bindText(5, entity.title)
    val _tmpSubtitle: String? = entity.subtitle
    if (_tmpSubtitle == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpSubtitle)
    }
    statement.bindText(7, entity.authors)
    statement.bindText(8, entity.narrators)
    val _tmpSeries: String? = entity.series
    if (_tmpSeries == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpSeries)
    }
    val _tmpSequence: String? = entity.sequence
    if (_tmpSequence == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpSequence)
    }
    val _tmpYear: String? = entity.year
    if (_tmpYear == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpYear)
    }
    val _tmpDescription: String? = entity.description
    if (_tmpDescription == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpDescription)
    }
    val _tmpLanguage: String? = entity.language
    if (_tmpLanguage == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpLanguage)
    }
    val _tmp: Int = if (entity.identified) 1 else 0
    statement.bindLong(14, _tmp.toLong())
    statement.bindText(15, entity.confidence)
    val _tmpForm: String? = entity.form
    if (_tmpForm == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpForm)
    }
    statement.bindDouble(17, entity.durationSec)
    statement.bindLong(18, entity.fileCount.toLong())
    // hasCover becomes 1 or 0. For example, a book with a cover stores 1 in column 19.
    val _tmp_1: Int = if (entity.hasCover) 1 else 0
    statement.bindLong(19, _tmp_1.toLong())
    val _tmpCoverRelPath: String? = entity.coverRelPath
    if (_tmpCoverRelPath == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpCoverRelPath)
    }
    val _tmpCoverUri: String? = entity.coverUri
    if (_tmpCoverUri == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpCoverUri)
    }
    statement.bindText(22, entity.notes)
    statement.bindText(23, entity.candidatesJson)
    statement.bindLong(24, entity.lastSeenAt)
    statement.bindText(25, entity.imagesJson)
    statement.bindLong(26, entity.addedAt)
    val _tmpFileDescription: String? = entity.fileDescription
    if (_tmpFileDescription == null) {
      statement.bindNull(27)
    } else {
      statement.bindText(27, _tmpFileDescription)
    }
    // This index fills the WHERE clause and must use the same bookKey as index 1, so the row is
    // located and rewritten under the same key.
    statement.bindText(28, entity.bookKey)
  }
}
