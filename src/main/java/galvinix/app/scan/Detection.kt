/*
 * Turns a snapshot of a library folder into detected books. ScanLocations first groups the audio
 * files into book locations. Each location then gets its metadata from tags and from the names of
 * its folders and files. A user's confirmation replaces that metadata, and books that are not
 * confirmed either go to OnlineLookup or take the candidates already known for their key. The
 * result carries the books together with the online answers, so the next detection can reuse them.
 */
package galvinix.app.scan

import galvinix.app.data.LibraryRepository
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.model.Candidate
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import kotlinx.serialization.Serializable

/** The identities users confirmed, by the location of their book in the snapshot being detected. */
typealias Confirmed = Map<String, Candidate>

/** Builds the detection service that turns a harvested folder into books. */
object DetectionWiring {
    /**
     * A service that asks online sources through [http] (none when null: then only the files, their
     * names and [known] answers count), searching where [policy] says. No source it asks takes the
     * account [key].
     * [confirmed] books keep the identity their user gave them. [interactive] and [thorough] are a
     * user's one-book look-up: every source is asked, answers in [known] notwithstanding.
     */
    fun service(
        http: Http?,
        key: String?,
        policy: SearchPolicy,
        confirmed: Confirmed = emptyMap(),
        known: Discovery = Discovery(),
        interactive: Boolean = false,
        thorough: Boolean = false,
    ): DetectionService = DetectionService(http, policy, confirmed, known, interactive, thorough)
}

/** What online look-ups answered, per book key, so that a rescan need not ask again. */
@Serializable
data class Discovery(val books: Map<String, Found> = emptyMap()) {
    /** The [candidates] found for a book by the search [query], at [at] (ms). */
    @Serializable
    data class Found(val query: String, val candidates: List<Candidate> = emptyList(), val at: Long = 0)
}

/** The books a detection found, and the online answers to keep for the next one. */
data class DetectionResult(val books: List<DetectedBook>, val discovery: Discovery)

/**
 * One book as detection sees it: its [files] (paths below the library folder) in play order, its
 * metadata, and how sure the identity is: [confidence] is [LibraryRepository.CONFIRMED], [HIGH],
 * or lower. [images] are the pictures in its folder, [coverRelPath] the one that looks like the cover.
 */
data class DetectedBook(
    val bookKey: String,
    val location: String,
    val locationKind: String,
    val files: List<String>,
    val title: String,
    val subtitle: String? = null,
    val authors: List<String> = emptyList(),
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val language: String? = null,
    val identified: Boolean = false,
    val confidence: String = LOW,
    val form: String? = null,
    val notes: String = "",
    val candidates: List<Candidate> = emptyList(),
    val coverRelPath: String? = null,
    val images: List<String> = emptyList(),
    val fileDescription: String? = null,
) {
    /**
     * Confidence values; a confirmed identity uses LibraryRepository.CONFIRMED, and MEDIUM is
     * defined in OnlineLookup.
     */
    companion object {
        /** An identity that needs no check, short of a user's confirmation. */
        const val HIGH = "HIGH"

        /** An identity read from the files alone. */
        const val LOW = "LOW"
    }
}

/**
 * Groups a folder's files into books ([ScanLocations]) and tells what each is: a confirmed book
 * takes its confirmation; the others take their tags, then their folder and file names. Answers
 * found online earlier ([known]) stay on a book as its candidates.
 */
class DetectionService internal constructor(
    private val http: Http?,
    private val policy: SearchPolicy,
    private val confirmed: Confirmed,
    private val known: Discovery,
    private val interactive: Boolean,
    private val thorough: Boolean,
) {
    /** The books of [snapshot]; [progress] hears after each book how many of how many are done. */
    fun detect(snapshot: Snapshot, progress: (done: Int, total: Int, current: String?) -> Unit): DetectionResult {
        // Books come in the natural order of their locations, and progress reports follow that
        // order.
        val locations = ScanLocations.books(snapshot)
        // There is no online step without http. A fresh look-up, either interactive or thorough,
        // asks the sources again even when a known answer has the same query.
        val online = http?.let { OnlineLookup(it, policy, known, interactive || thorough) }
        val books = locations.mapIndexed { i, loc ->
            val local = local(loc, snapshot)
            // A confirmed identity replaces the metadata. The files, cover, images and description
            // still come from the folder, and the language falls back to the file tag when the
            // confirmation has none.
            val book = confirmed[loc.location]?.let { c ->
                local.copy(
                    title = c.title, subtitle = c.subtitle, authors = c.authors, narrators = c.narrators,
                    series = c.series, sequence = c.sequence, year = c.year, language = c.language ?: local.language,
                    form = c.form, identified = true, confidence = LibraryRepository.CONFIRMED,
                )
            } ?: local
            // Progress is reported before this book's online look-up runs.
            progress(i + 1, locations.size, loc.location)
            // Confirmed books are never looked up online. When there is no online step, a book
            // keeps the candidates stored for its key, or none.
            if (online != null && loc.location !in confirmed) online.identify(book)
            else book.copy(candidates = known.books[book.bookKey]?.candidates.orEmpty())
        }
        // New answers replace known ones with the same key. Without http, the known discovery is
        // returned unchanged.
        return DetectionResult(books, online?.let { Discovery(known.books + it.found) } ?: known)
    }

    /** What the files and their names tell about a book. */
    private fun local(loc: BookLocation, snapshot: Snapshot): DetectedBook {
        // One map of tags per file. Tag names are lower-cased so that any case matches, and a file
        // without audio info gives an empty map. The local function tag tries its names in order.
        // For each name it takes the non-blank value that most files give, so three files with
        // album values A, A and B give A.
        val tags = loc.files.map { f -> f.audio?.tags.orEmpty().mapKeys { it.key.lowercase() } }
        /** The value most files give [name], or null. */
        fun tag(vararg name: String): String? = name.firstNotNullOfOrNull { n ->
            tags.mapNotNull { it[n]?.trim()?.takeIf(String::isNotEmpty) }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        }
        // The values read from names are the fallback for every field that has no tag.
        val named = Names.of(loc)
        // The title tag is used only for a book of a single file. A book of several files takes
        // the album tag or its folder name instead.
        val single = loc.files.size == 1
        // Non-audio files that sit with this book, as decided by belongs.
        val beside = snapshot.files.filter { it.kind != FileKind.AUDIO && belongs(it.relPath, loc) }
        val images = beside.filter { it.kind == FileKind.IMAGE }.map { it.relPath }
        // The first text file with content becomes the description, ahead of any description or
        // comment tag.
        val text = beside.firstOrNull { it.kind == FileKind.TEXT && !it.text.isNullOrBlank() }?.text?.trim()
        // Each field takes its tag first. For the year, the first four digits of the date tag are
        // used, so "2011-05-03" gives "2011". For the cover, the first image whose file name
        // contains cover, folder or front is used, else the first image.
        return DetectedBook(
            bookKey = loc.key,
            location = loc.location,
            locationKind = loc.kind,
            files = loc.files.map { it.relPath },
            title = tag("album") ?: (if (single) tag("title") else null) ?: named.title,
            authors = tag("album_artist", "artist")?.let(::names) ?: listOfNotNull(named.author),
            narrators = tag("narrator", "composer")?.let(::names).orEmpty(),
            series = tag("series") ?: named.series,
            sequence = tag("series-part") ?: named.sequence,
            year = tag("date")?.let { YEAR.find(it)?.value } ?: named.year,
            language = tag("language"),
            coverRelPath = images.firstOrNull { COVER.containsMatchIn(it.substringAfterLast('/')) } ?: images.firstOrNull(),
            images = images,
            fileDescription = text ?: tag("description", "comment"),
        )
    }

    /** Whether a file beside the audio belongs to the book: in its folder, or named like its single file. */
    private fun belongs(relPath: String, loc: BookLocation): Boolean =
        if (loc.kind == ScanLocations.FOLDER) relPath.startsWith(loc.location + "/")
        else ScanLocations.parent(relPath) == ScanLocations.parent(loc.location) &&
            relPath.substringAfterLast('/').substringBeforeLast('.') == loc.location.substringAfterLast('/').substringBeforeLast('.')

    /**
     * Splits on semicolons, so "A; B ;" gives ["A", "B"].
     */
    private fun names(text: String): List<String> = text.split(';').map(String::trim).filter(String::isNotEmpty)

    /** What a book's folder and file names tell: "Author - Title (Year)", "Author/Series/03 Title". */
    private data class Names(val title: String, val author: String?, val series: String?, val sequence: String?, val year: String?) {
        companion object {
            /**
             * Traces "Author/Series/03 Title (2001)" as a folder: year 2001, sequence "03", series
             * "Series", author "Author", title "Title".
             */
            fun of(loc: BookLocation): Names {
                val parts = loc.location.split('/')
                // A single-file book drops its extension, so "Book.m4b" gives "Book".
                var name = parts.last().let { if (loc.kind == ScanLocations.FILE) it.substringBeforeLast('.') else it }
                // Only four digits in round or square brackets count as a year, and they are cut
                // from the name.
                val year = Regex("""[(\[](\d{4})[)\]]""").find(name)?.also { name = name.removeRange(it.range).trim() }?.groupValues?.get(1)
                // A leading number of one to three digits, optionally with decimals, then an
                // optional "-" or ".", and then a space; "2.5 - Title" gives "2.5" and "Title".
                val numbered = Regex("""^(\d{1,3}(?:\.\d+)?)\s*[-.]?\s+(.+)""").find(name)
                if (numbered != null) name = numbered.groupValues[2]
                // Splits at the first " - " only, so "A - B - C" gives the author "A" and the
                // title "B - C".
                val dash = name.split(" - ", limit = 2).takeIf { it.size == 2 }
                val up = parts.dropLast(1)
                // A numbered book in a folder inside another is a part of a series: Author/Series/03 Title.
                val series = if (numbered != null && up.size >= 2) up.last() else null
                // A number is kept as the sequence only when a series was found; otherwise it is
                // simply cut from the title.
                val sequence = numbered?.groupValues?.get(1)?.takeIf { series != null }
                // The author comes from the dash first, then from the folder above the series,
                // then from a lone parent folder. A single-file book never takes its folder as the
                // author.
                val author = dash?.get(0)?.trim()
                    ?: if (series != null) up[up.size - 2] else up.singleOrNull()?.takeIf { loc.kind == ScanLocations.FOLDER }
                return Names(dash?.get(1)?.trim() ?: name.trim(), author, series, sequence, year)
            }
        }
    }

    private companion object {
        val YEAR = Regex("""\d{4}""")
        /**
         * This is matched against the image's file name only, not its folders.
         */
        val COVER = Regex("cover|folder|front", RegexOption.IGNORE_CASE)
    }
}
