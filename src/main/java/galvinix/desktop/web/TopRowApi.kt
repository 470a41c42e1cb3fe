package galvinix.desktop.web

import galvinix.app.ui.library.TopRowIcon
import galvinix.app.ui.library.TopRowIcons
import galvinix.desktop.DesktopApp

/** The top-row icons the desktop can show. */
val DESKTOP_TOP_ROW: Set<TopRowIcon> =
    setOf(TopRowIcon.BOOKMARKS, TopRowIcon.NOTES, TopRowIcon.STATISTICS)

/** The top row over the web: every answer comes out of the shared TopRowIcons helpers, with every
 * label already translated. The request names the space the row has to fit in. */
fun WebServer.topRowApi(app: DesktopApp) {
    post("/api/toprow") { call ->
        val s = call.json<TopRowSpaceDto>()
        val space = TopRowIcons.Space(s.row, s.title, s.arrow, s.fixed, s.icon)
        Reply.json(topRowAnswer(app, space))
    }

    // Switches one icon on or off in the saved set and answers with the row's new state.
    post("/api/toprow/switch") { call ->
        val s = call.json<TopRowSwitch>()
        // Names outside DESKTOP_TOP_ROW, unknown ones included, are refused with a 400, so only
        // desktop icons can be switched.
        val icon = DESKTOP_TOP_ROW.firstOrNull { it.name == s.name } ?: throw ApiError(400, "desktop_failed")
        val space = TopRowIcons.Space(s.row, s.title, s.arrow, s.fixed, s.icon)
        app.settings.updateApp { p ->
            val wanted = TopRowIcons.parse(p.topRowIcons)
            // Capacity comes from the request's space, so the flip is judged against how many
            // icons this row can fit.
            val capacity = TopRowIcons.capacity(space, DESKTOP_TOP_ROW)
            p.copy(topRowIcons = TopRowIcons.format(TopRowIcons.flip(wanted, DESKTOP_TOP_ROW, capacity, icon, s.on)))
        }
        // The answer reads settings again after updateApp returns, so it shows the switched state.
        Reply.json(topRowAnswer(app, space))
    }
}

/** The answer for the given space: shown is what the row draws, rows is the wanted set with each
 * icon's switch state. */
private fun topRowAnswer(app: DesktopApp, space: TopRowIcons.Space): TopRowDto {
    val t = app.texts()
    val wanted = TopRowIcons.parse(app.settings.app.value.topRowIcons)
    val capacity = TopRowIcons.capacity(space, DESKTOP_TOP_ROW)
    return TopRowDto(
        capacity = capacity,
        shown = TopRowIcons.shown(wanted, DESKTOP_TOP_ROW, capacity).map { it.name },
        rows = TopRowIcons.rows(wanted, DESKTOP_TOP_ROW, capacity).map { r ->
            val label = t.get(r.icon.label)
            // The label is translated once and reused inside the "display_switch" text.
            TopRowRowDto(r.icon.name, label, t.get("display_switch", label), r.on, r.enabled)
        },
        fit = TopRowIcons.fitText(t, TopRowIcons.Device.WINDOW, capacity, DESKTOP_TOP_ROW),
    )
}
