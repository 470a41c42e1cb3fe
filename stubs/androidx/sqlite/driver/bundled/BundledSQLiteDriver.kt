/*
 * Stand-in for androidx.sqlite:sqlite-bundled-jvm, which no registry here serves. It keeps the
 * class name of the real driver, so DesktopDatabase and DesktopRemoteDatabase need no change, and
 * runs the same SQLite through org.xerial:sqlite-jdbc, whose jar carries the native library.
 */
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLITE_DATA_TEXT
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

/** Opens SQLite files (or `:memory:`) as JDBC connections; Room keeps its own pool of them. */
class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection =
        sql { JdbcConnection(DriverManager.getConnection("jdbc:sqlite:$fileName")) }
}

/** Runs [block], rethrowing a JDBC error as the SQLiteException Room looks for, message kept. */
private inline fun <T> sql(block: () -> T): T =
    try {
        block()
    } catch (e: SQLException) {
        throw SQLiteException(e.message ?: e.toString())
    }

private class JdbcConnection(val jdbc: Connection) : SQLiteConnection {
    /**
     * Whether a transaction is open. JDBC's auto-commit flag does not follow BEGIN and COMMIT sent
     * as SQL, so the statements keep this up to date as they run.
     */
    var inTransaction = false

    override fun inTransaction(): Boolean = inTransaction

    override fun prepare(sql: String): SQLiteStatement = sql { JdbcStatement(this, sql, jdbc.prepareStatement(sql)) }

    override fun close() = sql { jdbc.close() }
}

private class JdbcStatement(
    private val connection: JdbcConnection,
    sql: String,
    private val ps: PreparedStatement,
) : SQLiteStatement {
    private val verb = sql.trimStart().take(40).uppercase()
    private var executed = false
    private var rows: ResultSet? = null

    // Room looks columns up before the first step, and JDBC forgets them once a result set closes,
    // so they are read once, right after prepare. JDBC refuses to count the columns of a statement
    // that has none.
    private val names: List<String> =
        runCatching { ps.metaData?.let { m -> (1..m.columnCount).map(m::getColumnName) } }.getOrNull().orEmpty()

    // Bind indexes are 1-based in both APIs.
    override fun bindBlob(index: Int, value: ByteArray) = sql { ps.setBytes(index, value) }
    override fun bindDouble(index: Int, value: Double) = sql { ps.setDouble(index, value) }
    override fun bindLong(index: Int, value: Long) = sql { ps.setLong(index, value) }
    override fun bindText(index: Int, value: String) = sql { ps.setString(index, value) }
    override fun bindNull(index: Int) = sql { ps.setNull(index, Types.NULL) }

    // Column indexes are 0-based here and 1-based in JDBC.
    private fun row(): ResultSet = rows ?: throw SQLiteException("no row to read")
    override fun getBlob(index: Int): ByteArray = sql { row().getBytes(index + 1) ?: ByteArray(0) }
    override fun getDouble(index: Int): Double = sql { row().getDouble(index + 1) }
    override fun getLong(index: Int): Long = sql { row().getLong(index + 1) }
    override fun getText(index: Int): String = sql { row().getString(index + 1) ?: "" }
    override fun isNull(index: Int): Boolean = sql { row().getObject(index + 1) == null }

    override fun getColumnType(index: Int): Int = when (sql { row().getObject(index + 1) }) {
        null -> SQLITE_DATA_NULL
        is Int, is Long, is Short, is Byte -> SQLITE_DATA_INTEGER
        is Number -> SQLITE_DATA_FLOAT
        is ByteArray -> SQLITE_DATA_BLOB
        else -> SQLITE_DATA_TEXT
    }

    override fun getColumnCount(): Int = names.size
    override fun getColumnName(index: Int): String = names[index]

    override fun step(): Boolean = sql {
        if (!executed) {
            executed = true
            val rollback = verb.startsWith("ROLLBACK") && !verb.contains(" TO ")
            try {
                rows = if (ps.execute()) ps.resultSet else null
            } catch (e: SQLException) {
                // A failed ROLLBACK means no transaction was open.
                if (rollback) connection.inTransaction = false
                throw e
            }
            // Only statements starting with BEGIN, COMMIT, END or ROLLBACK move the flag. A
            // SAVEPOINT run outside a transaction therefore leaves it false, unlike SQLite's own
            // autocommit state, which such a SAVEPOINT turns off.
            if (verb.startsWith("BEGIN")) connection.inTransaction = true
            if (rollback || verb.startsWith("COMMIT") || verb.startsWith("END")) connection.inTransaction = false
        }
        rows?.next() ?: false
    }

    override fun reset() = sql {
        rows?.close()
        rows = null
        executed = false
    }

    override fun clearBindings() = sql { ps.clearParameters() }

    override fun close() = sql { ps.close() }
}
