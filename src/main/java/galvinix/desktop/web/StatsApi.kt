/*
 * Registers a GET handler that computes listening aggregates from repository data, today's date
 * and playback goals, then replies with them as a StatsView JSON localized by the current texts'
 * language.
 */
package galvinix.desktop.web

import galvinix.app.stats.ListeningStats
import galvinix.app.stats.StatsView
import galvinix.desktop.DesktopApp

import java.time.LocalDate
import java.util.Locale

/** GET /api/stats — the headline listening aggregates. */
fun WebServer.statsApi(app: DesktopApp) {
    get("/api/stats") {
        val t = app.texts()
        val p = app.settings.playback.value
        // Settings and texts are read on each request, so goal or language changes apply on the
        // next call.
        val stats = ListeningStats.of(
            app.repo.listeningOnce(),
            LocalDate.now(),
            p.dailyGoalMin,
            p.weeklyGoalMin,
        )
        Reply.Text(
            Web.json.encodeToString(
                StatsView.serializer(),
                StatsView.of(stats, t, Locale.forLanguageTag(t.lang)),
            ),
            "application/json; charset=utf-8",
            200,
        )
    }

}
