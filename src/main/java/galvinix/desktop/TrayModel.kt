package galvinix.desktop

import galvinix.desktop.web.PlayerDto

/**
 * The tray menu and tooltip as pure functions of (text, player state). [Texts] is a `() -> Texts` so that
 * every build of the menu reads the current language.
 */
class TrayModel(private val texts: () -> Texts) {

    /** Transport labels carry the seek distance they make, read from the player's own config (30 s when
     *  nothing is loaded). With a book loaded, its title and place head the menu as disabled rows. */
    fun items(p: PlayerDto?): List<TrayItem> {
        val t = texts()
        // A state without a bookKey counts as nothing loaded, the same as a null state.
        val loaded = p?.bookKey != null
        val now = if (loaded) {
            // Blank parts are dropped, so a chapter with no position shows without a dangling " ·
            // ".
            val where = listOf(p!!.chapterTitle, p.bookPosition).filter { it.isNotBlank() }.joinToString(" · ")
            listOf(TrayItem("now", p.title, enabled = false), TrayItem("where", where, enabled = false))
        } else {
            listOf(TrayItem("now", t.get("tray_nothing"), enabled = false))
        }
        // Play stays in the menu but is disabled with nothing loaded; Pause appears only while a
        // loaded book plays. With skipBackSec 10, the back label is formatted with 10.
        return now + listOf(
            if (loaded && p?.isPlaying == true) TrayItem("pause", t.get("player_pause"), separatorBefore = true)
            else TrayItem("play", t.get("player_play"), enabled = loaded, separatorBefore = true),
            TrayItem("back", t.get("player_skip_back", p?.skipBackSec ?: 30), enabled = loaded),
            TrayItem("forward", t.get("player_skip_forward", p?.skipForwardSec ?: 30), enabled = loaded),
            TrayItem("open", t.get("tray_open"), separatorBefore = true),
            TrayItem("quit", t.get("tray_quit")),
        )
    }

    /** At most 120 characters, naming the loaded book's title. */
    fun tooltip(p: PlayerDto?): String {
        // A state with no book shows the bare name.
        if (p == null || p.bookKey == null) return "Galvinix"
        // The prefix counts toward the 120 characters, so a long title is cut short.
        return ("Galvinix · ${p.title}").take(120)
    }
}
