/*
 * Serves the settings part of the desktop web API: one route returns a full settings snapshot, and
 * the others change preferences, equalizer curves, library roots, scans, sync, the stored key and
 * the online backfill passes. The local settings() function builds the snapshot on each call from
 * live app state: settings flows, the repository, jobs, secrets and the pass states turned into
 * text by passDto. Preference changes go through app.settings.update, whose lambda gets the
 * current prefs and returns the new ones. Routes that need a folder go through pickFolder, which
 * either resolves a path sent by the page or opens the native picker through oneDialog. oneDialog
 * lets only one dialog be open at a time by using the server's nativeDialog flag.
 */
package galvinix.desktop.web

import galvinix.app.covers.CoverBackfill
import galvinix.app.covers.CoverDownload
import galvinix.app.covers.DownloadGate
import galvinix.app.descriptions.DescriptionPolicy
import galvinix.app.playback.EqProfile
import galvinix.app.playback.Equalizer
import galvinix.app.playback.EqualizerEdits
import galvinix.app.playback.NightSchedule
import galvinix.app.playback.PlaybackPrefs
import galvinix.app.playback.SkipSteps
import galvinix.app.ratings.RatingPolicy
import galvinix.app.scan.RegionPolicy
import galvinix.app.stats.Goals
import galvinix.app.stats.ListeningText
import galvinix.app.sync.SettingsOffer
import galvinix.app.sync.SettingsProgram
import galvinix.app.sync.SyncAuto
import galvinix.app.sync.SyncText
import galvinix.app.ui.BuildStamp
import galvinix.app.ui.ReleaseNotes
import galvinix.app.ui.StatusBand
import galvinix.app.ui.formatJump
import galvinix.app.ui.library.LandscapeLayout
import galvinix.app.ui.library.LibraryLayout
import galvinix.core.discover.Regions
import galvinix.desktop.DesktopApp
import galvinix.desktop.Refused
import galvinix.desktop.SecretStore
import galvinix.desktop.SectionStyle
import galvinix.desktop.Texts
import galvinix.desktop.Theme

import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.text.DateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Read and parsed from the classpath on first use only; when the resource is missing the stamp
 * stays null for the rest of the run.
 */
private val buildStamp: BuildStamp? by lazy {
    SettingsDto::class.java.getResource("/build-stamp.properties")
        ?.readBytes()?.decodeToString()?.let(BuildStamp.Companion::parse)
}

/**
 * A step of 0 minutes is labelled as off, and any other step as a duration, so 30 becomes the text
 * for 1_800_000 ms.
 */
fun goalSteps(steps: List<Int>, t: Texts): List<GoalStepDto> = steps.map { minutes ->
    GoalStepDto(
        minutes,
        if (minutes == 0) t.get("stats_goal_off")
        else ListeningText.duration(minutes * 60_000L, t),
    )
}

/**
 * The offer text is made for the desktop program, using the current time, the system time zone and
 * the locale of the interface language.
 */
fun offerDto(offer: SettingsOffer, folder: String?, t: Texts) = SettingsOfferDto(
    offer.device, offer.differ,
    SyncText.settingsOffer(
        offer, t, SettingsProgram.DESKTOP, System.currentTimeMillis(),
        ZoneId.systemDefault(), Locale.forLanguageTag(t.lang),
    ),
    folder,
)

/**
 * The formatter uses short date and time styles in the interface language, and SyncText calls it
 * with the epoch milliseconds it needs to show.
 */
fun syncBand(app: DesktopApp, t: Texts): StatusBand {
    val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(t.lang))
    return SyncText.band(app.settings.lastSync, t, System.currentTimeMillis()) { format.format(Date(it)) }
}

/**
 * The key names a settings body may contain when checked with fields(); any other key makes the
 * request fail with 400.
 */
internal val APP_FIELDS = setOf(
    "language", "wideLayout", "narrowLayout", "onClose", "recentShown", "searchRegion",
    "coverDownload", "descriptionDownload", "ratingDownload",
    "cardColumns",
    "theme", "sectionStyle",
    "syncAtStart", "syncOnStop", "syncEvery",
    "syncProgress", "syncBookmarks", "syncStatistics", "syncSettings", "syncNotes",
)
/**
 * Derived from the JSON that Web.json writes for a default PlaybackPrefs, so the list follows that
 * class's serialized properties; "bookQueue" is removed so a client cannot set it.
 */
internal val PLAYBACK_FIELDS = Web.json.encodeToJsonElement(PlaybackPrefs.serializer(), PlaybackPrefs())
    .jsonObject.keys - "bookQueue"

// The body must be a JSON object whose keys are all among the allowed fields.
internal fun Call.fields(allowed: Set<String>): JsonObject {
    // Malformed JSON raises IllegalArgumentException, which becomes null here, and a non-object
    // value also gives null, so both end in the same 400.
    val sent = try {
        Web.json.parseToJsonElement(body) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    } ?: throw ApiError(400, "desktop_failed")
    // Any key outside the allowed set rejects the whole body, and an empty object passes.
    if (!allowed.containsAll(sent.keys)) throw ApiError(400, "desktop_failed")
    return sent
}

// Fields left out of the body keep their current value; only the fields sent are replaced.
private inline fun <reified T> laidOver(current: T, sent: JsonObject): T = try {
    // Map plus lets the sent values win: current {a:1,b:2} with sent {b:3} decodes from {a:1,b:3}.
    // A sent value of the wrong type fails while decoding and becomes a 400.
    Web.json.decodeFromJsonElement<T>(JsonObject(Web.json.encodeToJsonElement(current).jsonObject + sent))
} catch (e: IllegalArgumentException) {
    throw ApiError(400, "desktop_failed")
}

/**
 * Maps each setting key to its options; the first value of each option is what gets stored. For
 * language and searchRegion the empty value stands for the system or automatic choice.
 */
fun choices(t: Texts, prefs: PlaybackPrefs): Map<String, List<ChoiceDto>> = mapOf(
    "wideLayout" to listOf(
        ChoiceDto("BOOK", t.get("layout_book")),
        ChoiceDto("BOOK_WIDE", t.get("layout_book_wide")),
        ChoiceDto("CARDS", t.get("desktop_layout_cards")),
    ),
    "narrowLayout" to listOf(
        ChoiceDto("ROWS", t.get("layout_rows")),
        ChoiceDto("CARDS", t.get("layout_cards_two")),
        ChoiceDto("COVERS", t.get("layout_covers")),
    ),
    "onClose" to listOf(
        ChoiceDto("KEEP", t.get("desktop_on_close_keep")),
        ChoiceDto("PAUSE", t.get("desktop_on_close_pause")),
    ),
    "theme" to listOf(
        ChoiceDto("SYSTEM", t.get("desktop_theme_system"), t.get("desktop_theme_system_hint")),
        ChoiceDto("LIGHT", t.get("desktop_theme_light")),
        ChoiceDto("DARK", t.get("desktop_theme_dark")),
    ),
    "sectionStyle" to SectionStyle.entries.map {
        // The text keys come from the lowercased entry name, so an entry named X uses
        // "desktop_sections_x" and "desktop_sections_x_hint".
        ChoiceDto(
            it.name,
            t.get("desktop_sections_" + it.name.lowercase()),
            t.get("desktop_sections_" + it.name.lowercase() + "_hint"),
        )
    },
    "syncEvery" to SyncAuto.MINUTES.map { ChoiceDto(it.toString(), SyncAuto.label(it, t)) },
    "language" to listOf(ChoiceDto("", t.get("language_system"))) +
        Texts.LANGS.map { ChoiceDto(it, t.get("language_$it")) },
    "searchRegion" to listOf(
        ChoiceDto(
            "",
            t.get(
                "desktop_region_auto",
                country(RegionPolicy.of(null, Locale.getDefault().toLanguageTag()).region, t),
            ),
        ),
    ) + Regions.all.map { ChoiceDto(it.region, country(it.region, t)) },
    "coverDownload" to listOf(
        ChoiceDto("ALWAYS", t.get("cover_download_always"), t.get("cover_download_wifi_hint")),
        ChoiceDto("NEVER", t.get("cover_download_never"), t.get("cover_download_never_hint")),
    ),
    "descriptionDownload" to listOf(
        ChoiceDto("ALWAYS", t.get("cover_download_always"), t.get("cover_download_wifi_hint")),
        ChoiceDto("NEVER", t.get("cover_download_never"), t.get("description_download_never_hint")),
    ),
    "equalizer" to eqChoices(t, prefs),
    "ratingDownload" to listOf(
        ChoiceDto("ALWAYS", t.get("cover_download_always"), t.get("cover_download_wifi_hint")),
        ChoiceDto("NEVER", t.get("cover_download_never"), t.get("rating_download_never_hint")),
    ),
)

// Falls back to the code itself when the locale has no name for the country.
private fun country(code: String, t: Texts): String =
    Locale("", code).getDisplayCountry(Locale.forLanguageTag(t.lang)).ifBlank { code }

/**
 * Builds the status of one backfill pass (covers, descriptions or ratings) from its live state,
 * its download setting and a fresh count of the books still lacking that data.
 */
suspend fun passDto(app: DesktopApp, t: Texts, kind: PassKind): PassDto {
    val repo = app.repo
    val prefs = app.settings.app.value
    val state = when (kind) {
        PassKind.COVERS -> app.online.coverPass
        PassKind.DESCRIPTIONS -> app.online.descriptionPass
        PassKind.RATINGS -> app.online.ratingPass
    }.value
    val mode = CoverDownload.fromName(
        when (kind) {
            PassKind.COVERS -> prefs.coverDownload
            PassKind.DESCRIPTIONS -> prefs.descriptionDownload
            PassKind.RATINGS -> prefs.ratingDownload
        },
    )
    // Takes one snapshot of the book list; books added while counting are not included.
    val books = repo.books().first()
    val missing = when (kind) {
        PassKind.COVERS -> books.count { CoverBackfill.needsCover(it, repo.coversOnce(it.bookKey)) }
        PassKind.DESCRIPTIONS -> books.count {
            DescriptionPolicy.wants(it, repo.descriptionsOnce(it.bookKey), repo.descriptionChoiceOnce(it.bookKey))
        }
        PassKind.RATINGS -> {
            // Ratings are looked up by book key; if two ratings share a key, associateBy keeps the
            // last one.
            val stars = repo.ratings().first().associateBy { it.bookKey }
            books.count { RatingPolicy.lacks(it, stars[it.bookKey]) }
        }
    }
    // The count is passed both to choose the plural form and as the number shown in the text.
    val lack = t.plural(kind.missing, missing, missing)
    // Checked in order: running, offline, another error, finished. So a finished pass that found 3
    // of 10 with 7 still missing shows the done text, a middle dot, then the missing text.
    val line = when {
        state.running -> t.get(kind.running, state.done, state.total)
        state.error == "offline" -> t.get("book_find_covers_offline")
        state.error != null -> t.get("settings_backfill_failed")
        state.finished -> t.get(kind.done, state.found, state.total) + " \u00b7 " + lack
        else -> lack
    }
    // Only whether DownloadGate returns a warning matters; the message itself names the pass's own
    // setting and the never choice.
    val warning = DownloadGate.warning(mode, true, true)?.let {
        t.get("backfill_warning_never", t.get(kind.setting), t.get("cover_download_never"))
    }
    // A result is only given once a pass has finished and is not running again, and a failure
    // takes the place of the found count.
    val result = if (!state.running && state.finished) {
        when {
            state.error == "offline" -> t.get("book_find_covers_offline")
            state.error != null -> t.get("settings_backfill_failed")
            else -> t.get(kind.done, state.found, state.total)
        }
    } else {
        null
    }
    // Progress numbers are sent as 0 whenever the pass is not running.
    return PassDto(
        state.running, line, state.error != null, warning,
        if (state.running) state.done else 0, if (state.running) state.total else 0, result,
        state.ended,
    )
}

/**
 * Registers every settings, library, scan, sync, key and backfill route on this server; each
 * handler reads app state when it runs, not when it is registered.
 */
fun WebServer.settingsApi(app: DesktopApp, picker: FolderPicker) {
    val repo = app.repo

    // Each call reads every value fresh and recounts all three passes, so it walks the whole book
    // list three times.
    suspend fun settings(): SettingsDto {
        val t = app.texts()
        // A root's path is read from its tree URI as a file URI; if that fails, the display name
        // is shown in its place.
        return SettingsDto(
            playback = app.settings.playback.value,
            app = app.settings.app.value,
            roots = repo.roots().first().map { root ->
                RootDto(root.id, root.displayName, runCatching { Path.of(URI(root.treeUri)).toString() }
                    .getOrDefault(root.displayName))
            },
            syncFolder = app.settings.syncFolder,
            syncBand = syncBand(app, t),
            syncing = app.jobs.syncing.value,
            scanning = app.jobs.scan.value != null,
            keySet = app.secrets.get() != null,
            keyStore = app.secrets.available,
            keyHint = app.secrets.hint,
            pageFolders = pageFolders != null,
            pageLogin = pageLogin,
            coverPass = passDto(app, t, PassKind.COVERS),
            descriptionPass = passDto(app, t, PassKind.DESCRIPTIONS),
            ratingPass = passDto(app, t, PassKind.RATINGS),
            deviceName = app.settings.deviceName,
            askSettings = app.jobs.askSettings(),
            version = BuildStamp.label("0.17.15", buildStamp),
            language = t.lang,
            releases = ReleaseNotes.all.map { ReleaseDto(it.version, it.date, it.notes(t.lang)) },
            choices = choices(t, app.settings.playback.value),
            darkWhen = Theme.parse(app.settings.app.value.theme).darkWhen,
            skipSteps = SkipSteps.SECONDS.map { SkipStepDto(it, formatJump(it)) },
            equalizerShown = Equalizer.effective(null, app.settings.playback.value).id,
            equalizerGains = app.settings.playback.value.let {
                // The gains come from the profile that is in effect, with the saved custom gains
                // passed in.
                Equalizer.gainsOf(Equalizer.effective(null, it), it.customGains)
            },
            equalizerEditable = Equalizer.effective(null, app.settings.playback.value) == EqProfile.CUSTOM,
            copyWarns = EqualizerEdits.overwritesCustom(app.settings.playback.value),
            savedCurves = app.settings.playback.value.savedCurves.map { it.name },
            balanceTexts = balanceTexts(t),
            dailyGoalSteps = goalSteps(Goals.DAILY_MIN, t),
            weeklyGoalSteps = goalSteps(Goals.WEEKLY_MIN, t),
            eqBands = eqBands(t),
            nightLengths = NightSchedule.LENGTHS,
            cardColumnsRange = LibraryLayout.CARD_COLUMNS.takeIf {
                // The column range is only sent, as [first, last], while the wide layout parses as
                // CARDS; otherwise it is null.
                LandscapeLayout.parse(app.settings.app.value.wideLayout) == LandscapeLayout.CARDS
            }?.let { listOf(it.first, it.last) },
            eqMinDb = Equalizer.MIN_DB,
            eqMaxDb = Equalizer.MAX_DB,
            balanceMin = -100,
            balanceMax = 100,
            balanceStep = 10,
        )
    }

    get("/api/settings") { Reply.json(settings()) }

    put("/api/settings/playback") { call -> playbackSettings(app, call) }

    // Copies the gains of a fixed profile into the custom curve, names it after that profile, and
    // switches to the custom profile in the same update.
    post("/api/settings/equalizer/copy") { call ->
        val profile = fixedProfile(call.json<EqualizerCommand>().id)
        app.settings.update { prefs ->
            EqualizerEdits.copyToCustom(prefs, profile, eqName(profile.id, app.texts()))
                .copy(equalizer = EqProfile.CUSTOM.id)
        }
        Reply.Empty()
    }
    post("/api/settings/equalizer/reset") {
        app.settings.update(EqualizerEdits::reset)
        Reply.Empty()
    }
    post("/api/settings/equalizer/save") { call ->
        val c: SaveCommand = call.json()
        // The outcome is taken inside the update, so it matches what was written.
        var result = EqualizerEdits.SaveResult(false, false)
        app.settings.update { prefs ->
            val r = EqualizerEdits.trySave(prefs, c.name, c.replace)
            result = r.second
            r.first
        }
        Reply.json(SaveAnswer(result.saved, result.exists))
    }
    // Load and delete both find a saved curve by the name sent in the body.
    post("/api/settings/equalizer/load") { call ->
        val n = call.json<NameCommand>().name
        app.settings.update { EqualizerEdits.load(it, n) }
        Reply.Empty()
    }
    post("/api/settings/equalizer/delete") { call ->
        val n = call.json<NameCommand>().name
        app.settings.update { EqualizerEdits.delete(it, n) }
        Reply.Empty()
    }

    put("/api/settings/app") { call -> appSettings(app, call) }

    get("/api/roots") { Reply.json(settings().roots) }

    get("/api/folders") { call ->
        val folders = pageFolders ?: throw ApiError(404, "desktop_failed")
        // Only served when the page picks folders itself; a missing path query is passed on as
        // null.
        Reply.json(folders.list(call.query["path"]))
    }

    // When nothing is picked the reply is empty and no root is added; a Refused error is answered
    // with 400 and its key.
    post("/api/roots/pick") { call ->
        val folder = pickFolder(call, picker, app.texts().get("library_add_folder"))
            ?: return@post Reply.Empty()
        val id = try {
            // Adding a folder starts a scan right away, inside the add, so the new library's
            // questions wait for the scan instead of settling before it starts.
            app.newLibrary.folderAdding { app.library.addRoot(folder).also { app.jobs.scanAll(true) } }
        } catch (e: Refused) {
            throw ApiError(400, e.key)
        }
        // The reply's name is empty if the root cannot be read back.
        Reply.json(AddedRoot(id, repo.root(id)?.displayName.orEmpty()))
    }

    // An id that is not a number is a 400; the scan is cancelled and then awaited so that it has
    // fully stopped before removal.
    delete("/api/roots/{id}") { call ->
        val id = call.params.getValue("id").toLongOrNull() ?: throw ApiError(400, "desktop_failed")
        // A running scan is stopped before the root is removed.
        app.jobs.cancelScan()
        app.jobs.awaitScan()
        // Both sides are made absolute and normalized so that a path like covers/../x is not taken
        // to lie inside the cover folder.
        val own = app.dirs.covers.toAbsolutePath().normalize()
        // Only cover files inside the app's own cover folder are deleted.
        repo.removeRoot(id).forEach { cover ->
            runCatching {
                Path.of(cover.path).toAbsolutePath().normalize()
                    .takeIf { it.startsWith(own) }
                    ?.let(Files::deleteIfExists)
            }
        }
        Reply.Empty()
    }

    post("/api/scan") {
        // scanAll returning false means a scan is already running, which is answered with 409.
        if (!app.jobs.scanAll()) throw ApiError(409, "desktop_already_scanning")
        Reply.Empty()
    }
    delete("/api/scan") {
        app.jobs.cancelScan()
        Reply.Empty()
    }

    post("/api/sync/pick") { call ->
        val folder = pickFolder(call, picker, app.texts().get("settings_sync_folder"))
            ?: return@post Reply.Empty()
        // The picked path must be an existing folder and pass checkSyncFolder before it is stored
        // as a normalized absolute path.
        if (!Files.isDirectory(folder)) throw ApiError(400, "desktop_not_a_folder")
        try {
            app.library.checkSyncFolder(folder)
        } catch (e: Refused) {
            throw ApiError(400, e.key)
        }
        app.settings.syncFolder = folder.toAbsolutePath().normalize().toString()
        // A new folder clears the earlier settings choice and asks for a sync at once.
        app.settings.settingsChosen = false
        app.jobs.requestSync()
        Reply.Empty()
    }

    delete("/api/sync/folder") {
        // Only forgets the folder; no files in it are touched.
        app.settings.syncFolder = null
        Reply.Empty()
    }

    // Refused when there is no store that would keep the key.
    put("/api/settings/key") { call ->
        val key = SecretStore.clean(call.json<KeyDto>().key)
            ?: throw ApiError(400, "desktop_failed")
        // An empty or invalid key gives 400, a missing store gives 409, and a failing store write
        // gives 500.
        if (!app.secrets.available)
            throw ApiError(409, "desktop_key_no_store")
        try {
            app.secrets.set(key)
        } catch (e: Exception) {
            throw ApiError(500, "desktop_failed")
        }
        Reply.Empty()
    }
    delete("/api/settings/key") {
        // Without a store there is nothing to clear, and the reply is still empty.
        if (app.secrets.available) {
            try {
                app.secrets.set(null)
            } catch (e: Exception) {
                throw ApiError(500, "desktop_failed")
            }
        }
        Reply.Empty()
    }

    // Each backfill pass has a start route (POST) and a cancel route (DELETE) on the same path.
    post("/api/covers/missing") {
        app.online.startCoverPass()
        Reply.Empty()
    }
    delete("/api/covers/missing") {
        app.online.cancelCoverPass()
        Reply.Empty()
    }
    post("/api/descriptions/missing") {
        app.online.startDescriptionPass()
        Reply.Empty()
    }
    delete("/api/descriptions/missing") {
        app.online.cancelDescriptionPass()
        Reply.Empty()
    }
    post("/api/ratings/missing") {
        app.online.startRatingPass()
        Reply.Empty()
    }
    delete("/api/ratings/missing") {
        app.online.cancelRatingPass()
        Reply.Empty()
    }

    post("/api/sync/now") {
        app.jobs.syncNow()
        // The band is built after syncNow returns, so it shows the last sync time as it stands
        // then.
        Reply.json(SyncAnswer(syncBand(app, app.texts())))
    }

    get("/api/sync/band") { Reply.json(SyncAnswer(syncBand(app, app.texts()))) }

    // Answers 409 with the offer when another device's settings are waiting to be chosen.
    post("/api/sync/settings") { call ->
        val c: ChoiceCommand = call.json()
        // Folder errors of either kind become 400 "sync_status_folder"; a non-null result pairs a
        // folder with another device's offer.
        val other = try {
            app.jobs.chooseSettings(c.take, c.folder)
        } catch (e: IOException) {
            throw ApiError(400, "sync_status_folder")
        } catch (e: SecurityException) {
            throw ApiError(400, "sync_status_folder")
        }
        if (other != null) {
            Reply.json(OfferAnswer(offerDto(other.second, other.first, app.texts())), 409)
        } else {
            Reply.Empty()
        }
    }
}

/**
 * Without page folders the native dialog is opened; otherwise the folder comes from the
 * `path` in the request body, and a blank body or a missing path picks nothing.
 */
suspend fun WebServer.pickFolder(call: Call, picker: FolderPicker, title: String): Path? {
    val page = pageFolders ?: return oneDialog { picker.pick(title) }
    // A non-blank body with no path also picks nothing, while a path that cannot be resolved is a
    // 400.
    call.body.takeIf { it.isNotBlank() }?.let {
        call.json<PickCommand>().path?.let { path ->
            return page.resolve(path) ?: throw ApiError(400, "desktop_not_a_folder")
        }
    }
    return null
}

// Only one native dialog may be open at a time; it runs off the caller's thread.
suspend fun <T> WebServer.oneDialog(open: () -> T): T {
    // A second caller gets 409 at once rather than waiting, and the finally clears the flag even
    // when the dialog throws.
    if (!nativeDialog.compareAndSet(false, true)) throw ApiError(409, "desktop_dialog_open")
    return try {
        withContext(Dispatchers.IO) { open() }
    } finally {
        nativeDialog.set(false)
    }
}
