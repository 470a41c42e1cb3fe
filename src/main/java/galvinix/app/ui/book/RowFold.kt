package galvinix.app.ui.book

/** How many rows of a list on the book page show before "show all". */
object RowFold {
    /** The most rows shown before the list folds. */
    const val MAX = 10

    /** -1 keeps the list whole; any other number is held to 0 (hidden) to [MAX]. */
    fun clamp(n: Int): Int = if (n == -1) -1 else n.coerceIn(0, MAX)
}
