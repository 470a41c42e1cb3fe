/*
 * Turns backup states into display strings looked up by key in the TextSource, with times and day
 * names formatted by functions the callers pass in; nothing here keeps state.
 */
package galvinix.app.backup

import galvinix.app.ui.StatusBand
import galvinix.app.ui.TextSource
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The texts of the backup settings, list, preview and load. */
object BackupText {
    /** A part of a plan's row: words, or the place of the day or time picker. */
    sealed class Piece {
        /**
         * Text between placeholders, as the source text has it.
         */
        data class Words(val text: String) : Piece()

        data object Day : Piece()

        data object Clock : Piece()
    }

    /** The title and message of a refused load; null for a loaded one. */
    fun refusal(result: LoadResult, version: String, t: TextSource): Pair<String, String>? = when (result) {
        is LoadResult.Loaded -> null
        is LoadResult.Newer -> t.text("backup_newer_title") to t.text("backup_newer_text", result.meta.version, version)
        // A damaged backup names no versions, while a newer one names its own version and this
        // program's.
        LoadResult.Damaged -> t.text("backup_damaged_title") to t.text("backup_damaged_text")
    }

    /**
     * OFF ignores the minute and day, and DAILY uses only the minute.
     */
    fun plan(plan: BackupPlan, t: TextSource, clock: (Int) -> String, dayName: (DayOfWeek) -> String): String = when (plan.kind) {
        BackupPlan.Kind.OFF -> t.text("backup_plan_off")
        BackupPlan.Kind.DAILY -> t.text("backup_plan_daily", clock(plan.minute))
        BackupPlan.Kind.WEEKLY -> t.text("backup_plan_weekly", dayName(plan.day), clock(plan.minute))
    }

    /** The row of a plan kind, split at its `{day}` and `{clock}` places. */
    fun planPieces(kind: BackupPlan.Kind, t: TextSource): List<Piece> =
        Regex("""\{(day|clock)}|[^{]+|\{""").findAll(t.text("backup_row_" + kind.name.lowercase())).map {
            // The regex covers every character as a placeholder, a run without braces, or a lone
            // brace. So "Every {day} at {clock}" gives Words("Every "), Day, Words(" at "), Clock,
            // and a brace that starts no placeholder becomes Words("{").
            when (it.value) {
                "{day}" -> Piece.Day
                "{clock}" -> Piece.Clock
                else -> Piece.Words(it.value)
            }
        }.toList()

    /**
     * No status means no backup has been recorded; otherwise the tone follows ok and the text
     * carries the formatted time.
     */
    fun band(status: BackupStatus?, t: TextSource, moment: (Long) -> String): StatusBand = when {
        status == null -> StatusBand(StatusBand.Tone.NONE, t.text("backup_band_none"))
        status.ok -> StatusBand(StatusBand.Tone.OK, t.text("backup_band_ok", moment(status.at)))
        else -> StatusBand(StatusBand.Tone.ERROR, t.text("backup_band_failed", moment(status.at)))
    }

    /** Where backups go; an empty [path] means nowhere yet. */
    fun folder(inSync: Boolean, path: String, t: TextSource): String = when {
        // An empty path wins over inSync.
        path.isEmpty() -> t.text("backup_folder_none")
        inSync -> t.text("backup_folder_in_sync", path)
        else -> path
    }

    /**
     * The count both picks the plural form and fills the text.
     */
    fun keep(keep: Int, t: TextSource): String = t.plural("backup_keep", keep, keep)

    fun keepChoice(count: Int, t: TextSource): String = t.plural("backup_keep_choice", count, count)

    /** Who wrote a backup, and when. */
    fun origin(meta: BackupMeta, ownDeviceId: String, t: TextSource, moment: (Long) -> String): Pair<String, String> =
        (if (meta.deviceId == ownDeviceId) t.text("backup_from_here") else t.text("backup_from", meta.deviceName)) to
            moment(meta.createdAt)

    /** What a backup names that is not here; null when nothing is missing. */
    fun missing(missingBooks: Int, missingFolders: List<String>, t: TextSource): String? = listOfNotNull(
        missingBooks.takeIf { it > 0 }?.let { t.plural("backup_missing_books", it, it) },
        missingFolders.takeIf { it.isNotEmpty() }?.let { t.text("backup_missing_folders", it.joinToString(", ")) },
    ).joinToString(" ").ifEmpty { null }

    /** The answer to "back up now". */
    fun saved(result: BackupResult, t: TextSource, locale: Locale): String = when (result) {
        is BackupResult.Saved -> t.text(
            "backup_saved",
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(Instant.ofEpochMilli(result.at).atZone(ZoneId.systemDefault())),
        )
        // A hand backup never gets here, since only scheduled ones skip.
        BackupResult.Skipped -> t.text("backup_unchanged")
        BackupResult.NoFolder -> t.text("backup_no_folder")
        is BackupResult.Failed -> t.text("backup_failed", result.reason)
    }

    /** A listed backup's title and line: when and by whom, and its size; a damaged one (null [meta]) says so. */
    fun row(meta: BackupMeta?, file: File, ownDeviceId: String, t: TextSource, formatTime: (Long) -> String, locale: Locale): Pair<String, String> {
        // A null meta shows the file name in place of a date.
        meta ?: return file.name to t.text("backup_row_damaged")
        val (from, date) = origin(meta, ownDeviceId, t, formatTime)
        // The title is the date, and the line gives who wrote it and the size in mebibytes with
        // one decimal in the locale's format: 3_670_016 bytes gives 3.5.
        return date to t.text("backup_row_sub", from, String.format(locale, "%.1f", file.length() / 1_048_576.0))
    }

    /** A load's counts, each with the name of what it counts. */
    fun result(outcome: Map<String, Int>, t: TextSource): List<Pair<String, Int>> =
        outcome.map { (table, count) -> t.text("backup_record_$table") to count }
}
