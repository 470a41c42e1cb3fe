/*
 * Serves one book's cover endpoints for the desktop web interface: the tile list, online search,
 * queued downloads from search hits or typed addresses, uploads, choosing, deleting and image
 * delivery. coversDto merges stored covers, folder images and queued download jobs into
 * CoverOption tiles, and adds progress counts. Search hits are kept in a shared Searches store
 * under a token, and the download route must send that token with indexes into the kept list, so a
 * search has to come before its picks. Every route first resolves the book through bookOf, and
 * both image routes go through picture, which only serves files inside a resolved root directory.
 */
package galvinix.desktop.web

import galvinix.app.covers.CoverDownloads
import galvinix.app.covers.CoverPolicy
import galvinix.app.covers.CoverQueue
import galvinix.app.covers.CoverUrl
import galvinix.app.covers.ImageSniff
import galvinix.app.data.BookEntity
import galvinix.app.ui.book.CoverOption
import galvinix.core.discover.CoverFinder
import galvinix.core.discover.CoverHit
import galvinix.core.discover.sources.DefaultSources
import galvinix.desktop.DesktopApp
import galvinix.desktop.Texts
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A book's cover options as tiles, with the progress of its queued cover downloads. */
suspend fun coversDto(app: DesktopApp, t: Texts, book: BookEntity): CoversDto {
    val key = book.bookKey
    val stored = app.repo.coversOnce(key)
    val pending = app.online.coverJobs(key)
    // The queued jobs and the set of image URLs already held by stored covers both go to
    // CoverQueue.pending, and CoverOption.options builds the tile options from that result.
    val options = CoverOption.options(book, stored, CoverQueue.pending(pending, stored.mapNotNull { c -> c.imageUrl }.toSet()))
    val chosen = CoverOption.selected(options, app.repo.coverChoiceOnce(key))
    // Tile dates use the short date style of the interface language taken from t.lang.
    val dated = DateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag(t.lang))
    // The key is URL-encoded because it becomes a path segment of every image address below.
    val path = "/api/books/${URLEncoder.encode(key, Charsets.UTF_8)}"
    // Tiles keep the order of options. Pending tiles have no stored id, so their position i serves
    // as the id. The v parameter is a hash of the image URI, or of path plus addedAt, so the
    // address changes whenever those values change.
    val tiles = options.mapIndexed { i, option ->
        when (option) {
            is CoverOption.Folder -> TileDto(
                id = "folder:${option.image.relPath}",
                label = t.get("book_cover_folder"),
                detail = option.image.relPath.substringAfterLast('/'),
                image = "$path/folder-image?rel=${URLEncoder.encode(option.image.relPath, Charsets.UTF_8)}" +
                    "&v=${Integer.toHexString(option.image.uri.hashCode())}",
                selected = option == chosen,
                kind = option.choice.first,
                ref = option.choice.second,
            )
            is CoverOption.Stored -> {
                // The "picked" and "embedded" kinds get their own labels, and any other kind is
                // labelled as downloaded. The detail joins the source with the date added, which
                // is left out for embedded covers; a blank result becomes null. canDelete mirrors
                // the delete route's refusal of embedded covers.
                val c = option.cover
                TileDto(
                    id = "cover:${c.id}",
                    label = t.get(
                        when (c.kind) {
                            "picked" -> "desktop_cover_from_computer"
                            "embedded" -> "book_cover_embedded"
                            else -> "book_cover_downloaded"
                        },
                    ),
                    detail = listOfNotNull(
                        c.source?.takeIf(String::isNotBlank),
                        if (c.kind == "embedded") null else dated.format(Date(c.addedAt)),
                    ).joinToString(" · ").takeIf(String::isNotBlank),
                    image = "$path/covers/${c.id}/image?v=${Integer.toHexString((c.path + c.addedAt).hashCode())}",
                    selected = option == chosen,
                    kind = option.choice.first,
                    ref = option.choice.second,
                    coverId = c.id,
                    canDelete = c.kind != "embedded",
                )
            }
            is CoverOption.Pending -> TileDto(
                id = "pending:$i",
                label = t.get("book_cover_downloading"),
                detail = option.image.source?.takeIf(String::isNotBlank),
                pending = true,
            )
            // The "no cover" tile is chosen with a null ref.
            CoverOption.None -> TileDto(
                "none", t.get("book_cover_none"), t.get("book_cover_none_hint"),
                selected = option == chosen, kind = option.choice.first, ref = null,
            )
        }
    }
    // progress is a pair of done and total, or null; when it is null the status is null and both
    // counts are 0.
    val progress = CoverQueue.progress(pending)
    return CoversDto(
        status = progress?.let {
            t.get("library_cover_downloads", it.first, it.second)
        },
        done = progress?.first ?: 0,
        total = progress?.second ?: 0,
        tiles = tiles,
    )
}

fun WebServer.coversApi(app: DesktopApp, thumbs: Thumbs) {
    val repo = app.repo
    // Created once per registration and shared by the search and download handlers.
    val searches = Searches<CoverHit>()

    /** Searches the cover sources; later picks refer to the kept hits by index. */
    post("/api/books/{key}/covers/search") { call ->
        bookOf(app, call)
        val asked = call.json<QueryDto>().query.trim()
        // Connectivity is checked before the query is, so an empty query while offline still gets
        // 503.
        val ways = app.net?.takeIf { it.online() } ?: throw ApiError(503, "book_find_covers_offline")
        val policy = app.policy()
        // A failed search shows as no hits.
        val hits: List<CoverHit> = if (asked.isEmpty()) emptyList() else withContext(Dispatchers.IO) {
            // Any exception from the cover sources is turned into an empty hit list.
            runCatching { CoverFinder(ways.http, DefaultSources.forPolicy(policy)).find(asked, policy) }
                .getOrDefault(emptyList())
        }.filter { CoverUrl.normalize(it.imageUrl) != null }
        val token = searches.keep(hits)
        Reply.json(CoverSearchDto(
            id = token,
            hits = hits.mapIndexed { i, hit ->
                CoverHitDto(
                    index = i,
                    title = hit.title,
                    line = listOfNotNull(hit.source, hit.year, hit.language?.uppercase())
                        .joinToString(" · "),
                    thumb = thumbs.offer(hit.imageUrl)!!,
                )
            },
        ))
    }

    post("/api/books/{key}/covers/download") { call ->
        val book = bookOf(app, call)
        val asked = call.json<PicksDto>()
        // An unknown token gets 400.
        val found = searches.get(asked.search) ?: throw ApiError(400, "desktop_failed")
        // Duplicate picks are removed, so [2, 2, 0] queues hits 2 and 0 once each. A single
        // out-of-range index rejects the whole request before anything is queued.
        val images = asked.picks.distinct().map { i -> found.getOrNull(i) ?: throw ApiError(400, "desktop_failed") }
        // Unlike search, this route only checks that app.net is present, not that it is online.
        app.net ?: throw ApiError(503, "book_find_covers_offline")
        app.online.queueCovers(book.bookKey, images.map { CoverPolicy.Image(it.imageUrl, it.source) }, manual = true)
        Reply.Empty()
    }

    /** A cover address entered by the user, queued like a picked search hit. */
    post("/api/books/{key}/covers/url") { call ->
        val book = bookOf(app, call)
        // Addresses that CoverUrl.normalize rejects get 400. The source label comes from the
        // normalized URL.
        val url = CoverUrl.normalize(call.json<UrlDto>().url)
            ?: throw ApiError(400, "desktop_cover_url_bad")
        app.net ?: throw ApiError(503, "book_find_covers_offline")
        app.online.queueCovers(book.bookKey, listOf(CoverPolicy.Image(url, CoverUrl.source(url))), manual = true)
        Reply.Empty()
    }

    /** A picture uploaded by the user. The name keeps only its last path
     *  segment and serves as a label. */
    post("/api/books/{key}/covers/upload") { call ->
        val book = bookOf(app, call)
        // Both slash styles are stripped, so "C:\pics\front.jpg" becomes "front.jpg". The name is
        // cut to 120 characters, and a blank name becomes null.
        val name = call.query["name"]?.substringAfterLast('/')?.substringAfterLast('\\')?.trim()?.take(120)
            ?.takeIf(String::isNotBlank)
        // The sniffed type is passed along even when it is null, and a null result from
        // storePicked means the bytes were refused as a picture.
        if (CoverDownloads.storePicked(
                repo, app.library.covers, book.bookKey, call.bytes, ImageSniff.type(call.bytes), name,
            ) == null
        ) throw ApiError(400, "desktop_cover_not_picture")
        Reply.Empty()
    }

    /** Choosing. Only one of the book's own cover options is accepted. */
    put("/api/books/{key}/cover") { call ->
        val book = bookOf(app, call)
        val asked = call.json<ChoiceChange>()
        // Options are built without pending jobs, so only folder, stored or none options can be
        // chosen, and both kind and ref must match.
        val wanted = CoverOption.options(book, repo.coversOnce(book.bookKey))
            .firstOrNull { o -> o.choice.first == asked.kind && o.choice.second == asked.ref }
            ?: throw ApiError(400, "desktop_failed")
        repo.chooseCover(book.bookKey, wanted.choice.first, wanted.choice.second)
        Reply.Empty()
    }

    get("/api/books/{key}/covers/{id}/image") { call ->
        val book = bookOf(app, call)
        // A non-numeric id becomes null and matches nothing. Searching only this book's covers
        // also means an id belonging to another book gets 404.
        val cover = repo.coversOnce(book.bookKey).firstOrNull { it.id == call.params.getValue("id").toLongOrNull() }
            ?: throw ApiError(404, "desktop_failed")
        val file = runCatching { Path.of(cover.path) }.getOrNull()
        // If the covers directory can't be resolved, root is null and picture refuses to serve.
        val root = runCatching { app.dirs.covers.toRealPath() }.getOrNull()
        picture(file, root)
    }

    delete("/api/books/{key}/covers/{id}") { call ->
        val book = bookOf(app, call)
        val cover = repo.coversOnce(book.bookKey).firstOrNull { it.id == call.params.getValue("id").toLongOrNull() }
            ?: throw ApiError(404, "desktop_failed")
        // Embedded covers cannot be deleted.
        if (cover.kind == "embedded") throw ApiError(400, "desktop_failed")
        // A null result from deleteCover ends the request without touching any file. Otherwise the
        // returned path is removed from the covers storage.
        val gone = repo.deleteCover(cover.id) ?: return@delete Reply.Empty()
        app.library.covers.delete(gone.path)
        Reply.Empty()
    }

    /** Folder covers have no id, only a place under the book. The relative
     *  path has to be one the scan actually found. */
    get("/api/books/{key}/folder-image") { call ->
        val book = bookOf(app, call)
        val rel = call.query["rel"]
        // Only a relPath from the scan's own list matches, so an arbitrary rel value never reaches
        // the filesystem.
        val image = book.folderImages.firstOrNull { it.relPath == rel }
            ?: throw ApiError(404, "desktop_failed")
        // The library root's tree URI is resolved to a real path. Any failure leaves root null,
        // which gives 404.
        val root = repo.root(book.rootId)?.let { r ->
            runCatching { Path.of(URI(r.treeUri)).toRealPath() }.getOrNull()
        }
        val file = runCatching { Path.of(URI(image.uri)) }.getOrNull()
        picture(file, root)
    }
}

/**
 * The book comes from the editor by its path key. A missing book gets 404 book_gone.
 */
private suspend fun bookOf(app: DesktopApp, call: Call): BookEntity =
    app.editor().bookOnce(call.params.getValue("key"))?.book
        ?: throw ApiError(404, "book_gone")

/** Serves an image file only if it is a regular file under [under] and its
 *  bytes sniff as a picture. */
private fun picture(file: Path?, under: Path?): Reply {
    // toRealPath resolves links and ".." first, so a link that points outside the root fails the
    // startsWith check. Every failure gets the same 404.
    val found = runCatching { file?.toRealPath() }.getOrNull()
    if (found == null || !Files.isRegularFile(found) || under == null || !found.startsWith(under)) {
        throw ApiError(404, "desktop_failed")
    }
    val bytes = runCatching { Files.readAllBytes(found) }.getOrNull()
        ?: throw ApiError(404, "desktop_failed")
    // The content type comes from the file's bytes, not its name. Bytes that don't sniff as an
    // image get 404.
    val type = ImageSniff.type(bytes) ?: throw ApiError(404, "desktop_failed")
    return Reply.Bytes(bytes, type)
}
