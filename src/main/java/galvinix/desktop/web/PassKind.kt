/*
 * Enumerates three kinds of pass, each carrying four fixed string identifiers for its missing,
 * running and done states and for its setting.
 */
package galvinix.desktop.web

/**
 * The enum holds only these strings and no behaviour, so callers decide what to do by constant or
 * string.
 */
enum class PassKind(
    val missing: String,
    val running: String,
    val done: String,
    val setting: String,
) {
    COVERS(
        missing = "settings_backfill_missing",
        running = "settings_backfill_running",
        done = "settings_backfill_done",
        setting = "settings_cover_download",
    ),
    DESCRIPTIONS(
        missing = "settings_backfill_descriptions_missing",
        running = "settings_backfill_descriptions_running",
        done = "settings_backfill_descriptions_done",
        setting = "settings_description_download",
    ),
    RATINGS(
        missing = "settings_backfill_ratings_missing",
        running = "settings_backfill_ratings_running",
        done = "settings_backfill_ratings_done",
        setting = "settings_rating_download",
    ),
}
