/*
 * Decides which top-row icons show and drives the switches that choose them. The stored text is
 * parsed into the wanted icons, and capacity works out how many fit in the measured widths. shown
 * keeps the allowed wanted icons up to that count, and rows and flip stop the switches from asking
 * for more. For example, a 600 px row less 200 for the title, 40 for the arrow and 120 for the
 * fixed buttons leaves 240. At 48 px per icon that fits 5, which is then held to the number of
 * allowed icons.
 */
package galvinix.app.ui.library

import galvinix.app.ui.TextSource

/** An icon the top row can show; [label] is the text key of its name. */
enum class TopRowIcon(val label: String) {
    BOOKMARKS("toprow_bookmarks"),
    NOTES("toprow_notes"),
    STATISTICS("toprow_statistics"),
}

/** Which top-row icons are wanted, how many fit, and the switches that choose them. */
object TopRowIcons {
    val DEFAULT: List<TopRowIcon> = listOf(TopRowIcon.BOOKMARKS, TopRowIcon.NOTES, TopRowIcon.STATISTICS)

    /** The icons as stored: their names, comma-separated. */
    fun format(icons: List<TopRowIcon>): String = icons.joinToString(",") { it.name }

    /** The stored icons in their order; unknown names and repeats are dropped. */
    fun parse(text: String): List<TopRowIcon> =
        text.split(',').mapNotNull { name -> TopRowIcon.entries.firstOrNull { it.name == name.trim() } }.distinct()

    /** Widths in pixels: the whole row, the least the title needs, the library arrow, the other fixed buttons, one icon. */
    class Space(val row: Int, val title: Int, val arrow: Int, val fixed: Int, val icon: Int)

    /** How many of the [allowed] icons fit into [space]. */
    fun capacity(space: Space, allowed: Set<TopRowIcon>): Int =
        if (space.icon <= 0) allowed.size
        else ((space.row - space.title - space.arrow - space.fixed) / space.icon).coerceIn(0, allowed.size)

    /** The wanted icons that are allowed, in order, as many as fit. */
    fun shown(wanted: List<TopRowIcon>, allowed: Set<TopRowIcon>, capacity: Int): List<TopRowIcon> =
        wanted.filter { it in allowed }.take(capacity)

    /** One switch: whether [icon] is [on], and whether it can be flipped. */
    data class Row(val icon: TopRowIcon, val on: Boolean, val enabled: Boolean)

    /** A switch for each allowed icon; one that is off can only be switched on while there is room. */
    fun rows(wanted: List<TopRowIcon>, allowed: Set<TopRowIcon>, capacity: Int): List<Row> {
        // Room is measured on the icons actually shown, so wanted icons that are not allowed do
        // not use it up.
        val room = shown(wanted, allowed, capacity).size < capacity
        return TopRowIcon.entries.filter { it in allowed }.map { icon ->
            val on = icon in wanted
            // An icon that is on stays enabled even without room, so it can always be switched
            // off.
            Row(icon, on, on || room)
        }
    }

    /** The wanted icons after [icon] is switched [on] or off; switching on without room changes nothing. */
    fun flip(wanted: List<TopRowIcon>, allowed: Set<TopRowIcon>, capacity: Int, icon: TopRowIcon, on: Boolean): List<TopRowIcon> = when {
        !on -> wanted - icon
        icon in wanted || shown(wanted, allowed, capacity).size >= capacity -> wanted
        else -> wanted + icon
    }

    /** Where the top row is shown; the desktop has only its window. */
    enum class Device { WINDOW }

    /** The line under the switches: all icons fit, or how many this [device] has room for. */
    fun fitText(t: TextSource, device: Device, capacity: Int, allowed: Set<TopRowIcon>): String =
        if (capacity >= allowed.size) t.text("toprow_fit_all")
        else t.plural("toprow_fit_" + device.name.lowercase(), capacity, capacity)
}
