/*
 * Checks TopRowIcons. It reads the stored icon list, works out how many icons fit in the top row,
 * and switches icons on or off within that capacity.
 */
package galvinix.app.ui.library

import galvinix.app.ui.library.TopRowIcon.BOOKMARKS
import galvinix.app.ui.library.TopRowIcon.NOTES
import galvinix.app.ui.library.TopRowIcon.STATISTICS
import kotlin.test.Test
import kotlin.test.assertEquals

class TopRowIconsTest {
    private val all = setOf(BOOKMARKS, NOTES, STATISTICS)

    @Test
    fun storedIconsReadBackInOrder() {
        // Unknown names and repeats are dropped and spaces trimmed, while the first-seen order is
        // kept.
        assertEquals(listOf(STATISTICS, BOOKMARKS), TopRowIcons.parse("STATISTICS, nope,BOOKMARKS,STATISTICS"))
        assertEquals(TopRowIcons.DEFAULT, TopRowIcons.parse(TopRowIcons.format(TopRowIcons.DEFAULT)))
        assertEquals(emptyList(), TopRowIcons.parse(""))
    }

    @Test
    fun iconsSwitchOnOnlyWhileThereIsRoom() {
        // 500 less 200, 40 and 100 leaves 160, room for three 48-wide icons. In the next case 400
        // less 290 leaves 110, room for two.
        val capacity = TopRowIcons.capacity(TopRowIcons.Space(row = 500, title = 200, arrow = 40, fixed = 100, icon = 48), all)
        assertEquals(3, capacity)
        assertEquals(2, TopRowIcons.capacity(TopRowIcons.Space(400, 200, 40, 50, 48), all))
        val wanted = listOf(BOOKMARKS, NOTES)
        // At capacity 2 with two icons on, turning a third on is refused and the list stays.
        assertEquals(wanted, TopRowIcons.flip(wanted, all, 2, STATISTICS, true))
        assertEquals(listOf(false, false, false), TopRowIcons.rows(wanted, all, 2).map { !it.on && it.enabled })
        // Once BOOKMARKS is off, STATISTICS fits and is added after NOTES.
        assertEquals(listOf(NOTES, STATISTICS), TopRowIcons.flip(TopRowIcons.flip(wanted, all, 2, BOOKMARKS, false), all, 2, STATISTICS, true))
    }
}
