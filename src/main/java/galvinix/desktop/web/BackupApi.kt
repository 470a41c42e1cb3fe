/*
 * Serves the desktop app's backup section as JSON routes: the section's settings and wording, a
 * backup run by hand, the schedule, how many backups to keep, the folder, the list of backups,
 * previews, and loading or undoing a load. A preview stores the backup's metadata in a map keyed
 * by file name, or by CHOSEN for a file picked through the dialog, and the dialog's file is held
 * in a reference. The load route takes both from there, so a load normally follows a preview of
 * the same source. Listing the folder and closing the section both clear that state. Unreadable
 * backups become 400 replies with explanatory words, while busy loads and failed undos become 409
 * errors.
 */
package galvinix.desktop.web

import galvinix.app.backup.BackupKeep
import galvinix.app.backup.BackupKind
import galvinix.app.backup.BackupMeta
import galvinix.app.backup.BackupPlan
import galvinix.app.backup.BackupResult
import galvinix.app.backup.BackupText
import galvinix.app.backup.BackupZip
import galvinix.app.backup.LoadChoice
import galvinix.app.backup.LoadResult
import galvinix.app.backup.LoadSource
import galvinix.app.backup.PreviewResult
import galvinix.desktop.BackupLoads
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import java.nio.file.Files
import java.nio.file.Path
import java.text.DateFormat
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The previews key for the file picked with the dialog, as opposed to files in the backup folder,
 * which are keyed by their names.
 */
private const val CHOSEN = "/"

/** Builds one date-and-time formatter per call. DateFormat is not thread-safe, so every use of it
 *  is synchronized. */
private fun moment(locale: Locale): (Long) -> String {
    // Medium date with short time; the returned lambda captures this single instance, so callers
    // sharing it on several threads wait on its lock.
    val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
    return { epoch -> synchronized(format) { format.format(Date(epoch)) } }
}

/**
 * An ill-formed or unknown tag does not throw; the subtags that cannot be parsed are dropped.
 */
private fun locale(t: Texts) = Locale.forLanguageTag(t.lang)

/** Formats a minute of the day as a short time in the given locale. */
private fun clock(locale: Locale): (Int) -> String = { minute ->
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(locale)
        .format(LocalTime.of(minute / 60, minute % 60))
}

/**
 * Full weekday name in the locale, e.g. MONDAY gives "Monday" in English.
 */
private fun dayName(locale: Locale): (DayOfWeek) -> String =
    { day -> day.getDisplayName(TextStyle.FULL, locale) }

/** Answers a refused load with a 400 carrying the words that explain it. */
private fun refused(result: LoadResult, t: Texts): Reply {
    // A null from refusal means there are no words for this result, and it is answered as a server
    // failure instead of a refusal.
    val (reason, because) = BackupText.refusal(result, "0.17.15", t)
        ?: throw ApiError(500, "desktop_failed")
    // The cause is a fixed key for the client: Newer and Damaged get their own, and every other
    // refused result falls back to backup_refused.
    val cause = when (result) {
        is LoadResult.Newer -> "backup_newer"
        LoadResult.Damaged -> "backup_damaged"
        else -> "backup_refused"
    }
    return Reply.Text(
        Web.json.encodeToString(RefusalDto.serializer(), RefusalDto(cause, reason, because)),
        "application/json; charset=utf-8", 400,
    )
}

/**
 * The lambda opens a new stream each time it is called, so the file is only read when the loader
 * asks for it; a file removed after picking fails then, not here.
 */
private fun picked(file: Path) = LoadSource.Picked { Files.newInputStream(file) }

/** Registers the routes of the backup section. */
fun WebServer.backupApi(app: DesktopApp, folders: FolderPicker, files: FilePicker) {
    // the file picked with the dialog, for a later load
    val chosen = AtomicReference<Path?>(null)
    // backup details read at preview, keyed by file name, or CHOSEN for the picked file
    val previews = ConcurrentHashMap<String, BackupMeta>()

    // After this, a load without a name fails with 400 until a file is chosen again, and a named
    // load has to read the backup's details again.
    fun forget() {
        chosen.set(null)
        previews.clear()
    }

    // Day and Clock carry no text, only a marker of where they stand among the words.
    fun piece(piece: BackupText.Piece) = when (piece) {
        is BackupText.Piece.Words -> PlanPieceDto("words", piece.text)
        BackupText.Piece.Day -> PlanPieceDto("day")
        BackupText.Piece.Clock -> PlanPieceDto("clock")
    }

    // Gathers everything GET /api/backup shows, reading the current settings on each call.
    suspend fun section(): BackupDto {
        val t = app.texts()
        val locale = locale(t)
        val place = app.backupHost.place()
        val plan = app.settings.backupPlan
        val keep = app.settings.backupKeep
        val planText = BackupText.plan(plan, t, clock(locale), dayName(locale))
        // One row per plan kind, with that kind's wording split into pieces.
        val rows = BackupPlan.Kind.entries.map { kind ->
            PlanRowDto(kind.name, BackupText.planPieces(kind, t).map(::piece))
        }
        // The order of the days follows the system default locale's first day of the week, while
        // the names use the interface locale. plus wraps, so starting at SUNDAY gives SUNDAY,
        // MONDAY … SATURDAY.
        val days = WeekFields.of(Locale.getDefault()).firstDayOfWeek
            .let { first -> (0L..6L).map { day -> first.plus(day) } }
            .map { day -> ChoiceDto(day.name, dayName(locale)(day)) }
        // Positional arguments must match BackupDto's constructor order. A missing folder is sent
        // as an empty string, with the following boolean saying whether one is set.
        return BackupDto(
            BackupText.band(app.settings.backupLast, t, moment(locale)),
            PlanDto(plan.kind.name, plan.minute, plan.day.name),
            planText,
            rows,
            days,
            BackupText.folder(place.inSync, place.path?.toString() ?: "", t),
            place.path != null,
            place.insideLibrary,
            keep,
            BackupText.keep(keep, t),
            BackupKeep.CHOICES.map { count -> ChoiceDto(count.toString(), BackupText.keepChoice(count, t)) },
            app.loads.offered,
        )
    }

    // Reads a backup's details on the IO dispatcher. On success the metadata is kept under name,
    // or CHOSEN when name is null, for the load route to reuse.
    suspend fun preview(source: LoadSource, name: String?): Reply {
        val t = app.texts()
        // any failure reading the backup counts as a damaged one; cancellation still passes on
        val asked = try {
            withContext(Dispatchers.IO) { app.backup.preview(source) }
        } catch (cancelled: CancellationException) {
            // CancellationException is itself an Exception, so without this branch a cancelled
            // request would be answered as a damaged backup.
            throw cancelled
        } catch (cannot: Exception) {
            PreviewResult.Damaged
        }
        return when (asked) {
            is PreviewResult.Ok -> {
                val preview = asked.preview
                // A later preview of the same name replaces the earlier entry.
                previews[name ?: CHOSEN] = preview.meta
                val locale = locale(t)
                val (from, date) = BackupText.origin(preview.meta, app.settings.deviceId, t, moment(locale))
                // An old export offers no covers, descriptions or picks boxes; only the synced box
                // is sent, e.g. three boxes become none.
                val boxes = if (preview.oldExport) emptyList() else listOf(
                    BoxDto("covers", t.get("backup_covers"), t.get("backup_covers_sub", preview.counts.covers)),
                    BoxDto("descriptions", t.get("backup_descriptions"),
                        preview.counts.descriptions.toString()),
                    BoxDto("picks", t.get("backup_picks_stars"),
                        t.get("backup_picks_stars_sub", preview.counts.picks, preview.counts.stars)),
                )
                Reply.Text(
                    Web.json.encodeToString(
                        PreviewDto.serializer(),
                        PreviewDto(
                            from, date, boxes,
                            BoxDto("synced", t.get("backup_synced"), t.get("backup_synced_sub")),
                            preview.syncedDefault,
                            BackupText.missing(preview.missingBooks, preview.missingFolders, t),
                            name,
                        ),
                    ),
                    "application/json; charset=utf-8", 200,
                )
            }
            is PreviewResult.Newer -> refused(LoadResult.Newer(asked.meta), t)
            // Newer and Damaged previews are answered by refused with a 400, and nothing is stored
            // in previews.
            PreviewResult.Damaged -> refused(LoadResult.Damaged, t)
        }
    }

    get("/api/backup") {
        Reply.Text(Web.json.encodeToString(BackupDto.serializer(), section()), "application/json; charset=utf-8", 200)
    }

    post("/api/backup/now") {
        val t = app.texts()
        // backing up works on files, so it runs on the IO dispatcher
        val result = withContext(Dispatchers.IO) { app.backup.backUp(BackupKind.HAND) }
        // The reply is always 200; the second field is true only when the backup found no folder.
        Reply.Text(
            Web.json.encodeToString(
                BackupNowDto.serializer(),
                BackupNowDto(BackupText.saved(result, t, locale(t)), result == BackupResult.NoFolder),
            ),
            "application/json; charset=utf-8", 200,
        )
    }

    put("/api/backup/plan") { call ->
        val command = try {
            // kotlinx SerializationException extends IllegalArgumentException, so malformed or
            // mistyped bodies land here as a 400.
            Web.json.decodeFromString(PlanDto.serializer(), call.body)
        } catch (cannot: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // Names must match the enum constants exactly, case included.
        val kind = BackupPlan.Kind.entries.firstOrNull { it.name == command.kind }
            ?: throw ApiError(400, "desktop_failed")
        val day = DayOfWeek.entries.firstOrNull { it.name == command.day }
            ?: throw ApiError(400, "desktop_failed")
        // Minutes of the day run from 0 to 1439; 1440 is refused, since it would mean hour 24.
        if (command.minute !in 0 until 24 * 60) throw ApiError(400, "desktop_failed")
        app.settings.setBackupPlan(BackupPlan(kind, command.minute, day), System.currentTimeMillis())
        Reply.Empty()
    }

    put("/api/backup/keep") { call ->
        val keep = try {
            Web.json.decodeFromString(KeepCommand.serializer(), call.body).keep
        } catch (cannot: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // Only the counts listed in BackupKeep.CHOICES are accepted, so any other number is
        // refused even when it is positive.
        if (keep !in BackupKeep.CHOICES) throw ApiError(400, "desktop_failed")
        app.settings.backupKeep = keep
        Reply.Empty()
    }

    post("/api/backup/folder/pick") { call ->
        val folder = pickFolder(call, folders, app.texts().get("backup_folder_title")) ?: return@post Reply.Empty()
        if (!Files.isDirectory(folder)) throw ApiError(400, "desktop_not_a_folder")
        if (app.library.insideLibrary(folder)) throw ApiError(400, "sync_note_inside_library")
        // The folder is stored absolute and normalized, so relative paths and ".." segments never
        // reach the settings.
        app.settings.backupFolder = folder.toAbsolutePath().normalize().toString()
        Reply.Empty()
    }

    delete("/api/backup/folder") {
        app.settings.backupFolder = null
        Reply.Empty()
    }

    get("/api/backup/list") {
        forget() // drops the picked file and every kept preview
        val t = app.texts()
        val locale = locale(t)
        val place = app.backupHost.place()
        val inside = place.path?.let { t.get("backup_list_in", it.toString()) }
        // A folder inside the library is not read at all; the reply carries the note and no rows.
        if (place.insideLibrary) {
            return@get Reply.Text(
                Web.json.encodeToString(
                    BackupListDto.serializer(),
                    BackupListDto(inside, emptyList(), t.get("sync_note_inside_library")),
                ),
                "application/json; charset=utf-8", 200,
            )
        }
        val listed = try {
            // listing reads the folder, so it runs on the IO dispatcher
            withContext(Dispatchers.IO) {
                // When there is no folder, the list is empty rather than an error.
                app.backupHost.folder()?.let { BackupZip.listed(it) } ?: emptyList()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cannot: Exception) {
            // An unreadable folder still answers 200, with an empty list and a note in place of
            // rows.
            return@get Reply.Text(
                Web.json.encodeToString(
                    BackupListDto.serializer(),
                    BackupListDto(inside, emptyList(), t.get("backup_folder_unreadable")),
                ),
                "application/json; charset=utf-8", 200,
            )
        }
        val formatTime = moment(locale)
        val rows = listed.map { row ->
            // details of a damaged file are not shown
            val meta = row.meta?.takeIf { row.intact }
            val (head, sub) = BackupText.row(meta, row.file, app.settings.deviceId, t, formatTime, locale)
            // The last flag is true when no details are shown, whether the file is damaged or has
            // no metadata.
            BackupRowDto(row.file.name, head, sub, meta == null)
        }
        Reply.Text(
            Web.json.encodeToString(BackupListDto.serializer(), BackupListDto(inside, rows, null)),
            "application/json; charset=utf-8", 200,
        )
    }

    post("/api/backup/preview") { call ->
        val name = try {
            Web.json.decodeFromString(NameCommand.serializer(), call.body).name
        } catch (cannot: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        // The name serves both as the file to read in the folder and as the previews key.
        preview(LoadSource.InFolder(name), name)
    }

    post("/api/backup/choose") {
        // Only zip and json files are offered in the dialog.
        val file = oneDialog { files.pick(app.texts().get("backup_load_title"), listOf("zip", "json")) }
            ?: return@post Reply.Empty() // a cancelled dialog answers with nothing
        // The file is stored before the preview, so it stays chosen even when its preview is
        // refused.
        chosen.set(file)
        preview(picked(file), null)
    }

    post("/api/backup/load") { call ->
        val command = try {
            Web.json.decodeFromString(LoadCommand.serializer(), call.body)
        } catch (cannot: IllegalArgumentException) {
            throw ApiError(400, "desktop_failed")
        }
        try {
            val t = app.texts()
            // a named backup is read from the folder, otherwise the file picked last
            val source: LoadSource = command.name?.let { LoadSource.InFolder(it) }
                ?: picked(chosen.get() ?: throw ApiError(400, "desktop_failed"))
            // the details kept at preview, or read again when none were kept; a failed read is
            // answered as a damaged backup, as the preview answers it
            val named = command.name ?: CHOSEN
            val preview = previews[named]
                ?: (try {
                    withContext(Dispatchers.IO) { app.backup.preview(source) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (cannot: Exception) {
                    // The return leaves the whole route from inside the elvis expression, so no
                    // load is attempted.
                    return@post refused(LoadResult.Damaged, t)
                } as? PreviewResult.Ok)?.preview?.meta
            val choice = LoadChoice(command.covers, command.descriptions, command.picks, command.synced)
            // The loader makes its own decision; any result other than Loaded goes through refused
            // as a 400.
            when (val result = app.loads.load(source, choice)) {
                is LoadResult.Loaded -> {
                    val from = preview?.let {
                        // The time formatter given here returns an empty string and only the
                        // heading is kept; the creation time is then added with the full
                        // date-and-time formatter.
                        val (head, _) = BackupText.origin(it, app.settings.deviceId, t) { "" }
                        "$head, ${moment(locale(t))(it.createdAt)}"
                    } ?: ""
                    val rows = BackupText.result(result.outcome, t)
                        .map { (record, count) -> CountDto(record, count) }
                    Reply.Text(
                        Web.json.encodeToString(LoadedDto.serializer(), LoadedDto(from, rows)),
                        "application/json; charset=utf-8", 200,
                    )
                }
                else -> refused(result, t)
            }
        } catch (busy: BackupLoads.Busy) {
            // Only Busy is turned into a 409 here; other failures from the load propagate.
            throw ApiError(409, "desktop_backup_busy")
        }
    }

    // Each known failure gets its own 409 key, and any other exception becomes backup_undo_failed.
    post("/api/backup/undo") {
        try {
            app.loads.undo()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (gone: BackupLoads.NothingToUndo) {
            throw ApiError(409, "desktop_backup_undo_gone")
        } catch (busy: BackupLoads.Busy) {
            throw ApiError(409, "desktop_backup_busy")
        } catch (cannot: Exception) {
            throw ApiError(409, "backup_undo_failed")
        }
        Reply.Text(
            Web.json.encodeToString(
                UndoneDto.serializer(),
                UndoneDto(app.texts().get("backup_undone")),
            ),
            "application/json; charset=utf-8", 200,
        )
    }

    post("/api/backup/close") {
        // The loader is closed before the kept previews and picked file are dropped.
        app.loads.close()
        forget()
        Reply.Empty()
    }
}
