/*
 * Keeps the remote libraries in the list. load rebuilds them from stored rows, add and enterCode
 * pair through ShareClient and then refresh, and keep registers each one in libraries and starts
 * follow in scope. follow loops around listen, which holds an /events stream open and refreshes on
 * each new revision. Any failure becomes a Reach and a wait that wake can cut short. forget
 * cancels the job in follows before it drops the rows, the token and the covers.
 */
package galvinix.app.share

import galvinix.app.data.LibraryRepository
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.share.store.RemoteBookEntity
import galvinix.app.share.store.RemoteDao
import galvinix.app.share.store.RemoteLibraryEntity
import galvinix.app.share.store.RemoteTokens
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer

/**
 * The shared libraries this device paired with: pairs with a code, keeps each library's books
 * (`remote.db`), covers and token, follows each sharer's events to keep its books and reach
 * current, and forgets a library on request. The libraries go into [libraries] after this
 * computer's own.
 */
class RemoteLibraries(
    private val dao: RemoteDao,
    private val tokens: RemoteTokens,
    private val covers: CoverFiles,
    private val libraries: Libraries,
    private val local: LibraryRepository,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    private val retryMs: Long = 10_000,
) {
    // One client serves every request; listen overrides its read timeout with STREAM_READ_MS for
    // the event stream.
    private val client = ShareClient(CONNECT_MS, READ_MS)
    private val follows = ConcurrentHashMap<LibraryId, Job>()

    // Null when the id is unknown or names a library that is not a RemoteLibrary.
    fun byId(id: LibraryId): RemoteLibrary? = libraries.byId(id) as? RemoteLibrary

    private fun all(): List<RemoteLibrary> = libraries.known.value.filterIsInstance<RemoteLibrary>()

    /** Reads the remembered libraries and starts following them. */
    suspend fun load() {
        for (row in dao.libraries()) {
            if (byId(LibraryId(row.library)) != null) continue
            val library = RemoteLibrary(LibraryId(row.library), row.name, ShareAddress(row.host, row.port, row.fingerprint, tokens.token(row.library)), local)
            library.revision = row.revision
            // Books whose stored JSON no longer decodes are dropped, so they do not fail the whole
            // load.
            library.shelf.value = dao.books(row.library).mapNotNull { b ->
                runCatching { shelved(row.library, ShareWire.json.decodeFromString(SharedBook.serializer(), b.json)) }.getOrNull()
            }
            keep(library)
        }
    }

    /**
     * Pairs with the library served at [host]:[port] using its [code], reads its books and keeps
     * it; a library paired before takes the new token. Throws [ShareFailure].
     */
    suspend fun add(host: String, port: Int, code: String, deviceName: String): RemoteLibrary {
        // The address carries no fingerprint, so any certificate is accepted, and the one shown is
        // pinned from now on.
        val (paired, fingerprint) = pair(ShareAddress(host, port), code, deviceName)
        val address = ShareAddress(host, port, fingerprint, paired.token)
        val known = byId(LibraryId(paired.id))
        val library = known ?: RemoteLibrary(LibraryId(paired.id), paired.name, address, local)
        // refresh runs before the token is stored or the library kept, so a failed read leaves
        // nothing behind and its ShareFailure reaches the caller.
        refresh(library, address)
        tokens.put(paired.id, paired.token)
        // A known library already has a follow loop; waking it makes it reconnect with the address
        // refresh just stored.
        if (known == null) keep(library) else known.wake.trySend(Unit)
        return library
    }

    /** Pairs again with a remembered library whose sharer made a new code. Throws [ShareFailure]. */
    suspend fun enterCode(id: LibraryId, code: String, deviceName: String) {
        val library = byId(id) ?: throw ShareFailure.NotTheLibrary()
        // The certificate stays pinned: only the library paired before may answer.
        val (paired, _) = pair(library.address.copy(token = ""), code, deviceName)
        // The pinned certificate answered with another library's id, so nothing is stored.
        if (paired.id != id.value) throw ShareFailure.NotTheLibrary()
        refresh(library, library.address.copy(token = paired.token))
        tokens.put(paired.id, paired.token)
        library.wake.trySend(Unit)
    }

    /** The libraries heard on the network: a remembered one heard at another address moves there. */
    suspend fun found(list: List<FoundLibrary>) {
        for (f in list) {
            val library = byId(LibraryId(f.id)) ?: continue
            if (library.address.host == f.host && library.address.port == f.port) continue
            library.address = library.address.copy(host = f.host, port = f.port)
            dao.library(f.id)?.let { dao.upsertLibrary(it.copy(host = f.host, port = f.port)) }
            library.wake.trySend(Unit)
        }
    }

    /** Forgets a library: its books, covers and token. */
    suspend fun forget(id: LibraryId) {
        // Cancelled before anything else, so the follow loop stops retrying this library.
        follows.remove(id)?.cancel()
        val library = byId(id)
        libraries.setRemotes(all().filter { it.id != id })
        // The cancelled job may still be blocked in a read, and cancellation alone does not
        // interrupt that read.
        library?.stream?.close()
        dao.deleteLibrary(id.value)
        tokens.remove(id.value)
        covers.delete(id.value)
    }

    private fun keep(library: RemoteLibrary) {
        libraries.setRemotes(all() + library)
        follows[library.id] = scope.launch { follow(library) }
    }

    /** Listens to the sharer's events for as long as the library is kept, and tries again after a failure. */
    private suspend fun follow(library: RemoteLibrary) {
        // Each pass ends in a Reach or in null. A Reach is published, and then the loop waits
        // until retryMs passes or wake receives, whichever comes first.
        while (true) {
            val reach = try {
                listen(library)
            } catch (e: ShareFailure) {
                log(ShareLog.unreachable(library.id.value, e))
                // A refused token shows as NEEDS_CODE so that a new code can be asked for; any
                // other share failure shows as UNREACHABLE.
                if (e is ShareFailure.NeedsCode) Reach.NEEDS_CODE else Reach.UNREACHABLE
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A broken stream, or a store that could not keep the books.
                log(ShareLog.unreachable(library.id.value, e))
                Reach.UNREACHABLE
            }
            if (reach == null) {
                // The stream ended without a word: ask again soon, it tells why.
                delay(AGAIN_MS)
            } else {
                library.reached.value = reach
                // With retryMs at 10 000, a library that stays away is tried again every ten
                // seconds, or sooner when add, enterCode or found sends to wake.
                withTimeoutOrNull(retryMs) { library.wake.receive() }
            }
        }
    }

    /**
     * Follows one event stream: the books are read again at each new revision. Returns
     * [Reach.UNREACHABLE] when the sharer says it ends, null when the stream just ends.
     */
    private suspend fun listen(library: RemoteLibrary): Reach? = withContext(Dispatchers.IO) {
        // A non-200 answer throws through ok: 403 as NeedsCode, anything else as Protocol.
        val stream = client.open(library.address, "GET", "/events", readTimeoutMs = STREAM_READ_MS).ok()
        library.stream = stream
        stream.use {
            library.reached.value = Reach.REACHABLE
            var event = ""
            // Reads server-sent events line by line. An event: line sets the name that later data:
            // lines belong to, and every other line is skipped.
            for (line in it.body.bufferedReader().lineSequence()) {
                when {
                    line.startsWith("event:") -> event = line.substringAfter(':').trim()
                    !line.startsWith("data:") -> continue
                    event == "end" -> return@withContext Reach.UNREACHABLE
                    // A data value that differs from the stored revision reads the books again,
                    // and so does one that is not a number. An exception from refresh leaves
                    // listen and is caught in follow.
                    event == "revision" && line.substringAfter(':').trim().toLongOrNull() != library.revision -> refresh(library, library.address)
                }
            }
            null
        }
    }

    /** Reads the books at [address] into [library] and keeps them, with the covers missing so far. */
    private suspend fun refresh(library: RemoteLibrary, address: ShareAddress) = withContext(Dispatchers.IO) {
        val snapshot = client.open(address, "GET", "/library").ok().use { decode(it, ShareWire.Snapshot.serializer()) }
        if (snapshot.id != library.id.value) throw ShareFailure.NotTheLibrary()
        // Only books that declare a cover and whose file is missing are fetched. A cover answered
        // with a non-200 status is skipped and tried again on the next refresh.
        for (book in snapshot.books.filter { it.cover }) {
            val file = covers.file(snapshot.id, book.bookKey)
            if (file.exists()) continue
            client.open(address, "GET", "/cover/${ShareClient.segment(book.bookKey)}").use { s ->
                if (s.status != 200) return@use
                file.parentFile.mkdirs()
                // The cover is written to a .part file and then moved, so a cut download never
                // leaves a partial file under the real name, which exists() would then count as
                // done.
                val part = file.resolveSibling(file.name + ".part").toPath()
                Files.copy(s.body, part, StandardCopyOption.REPLACE_EXISTING)
                Files.move(part, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // Rows are written before the in-memory fields change; a write that throws leaves address,
        // revision, name and shelf as they were.
        dao.storeSnapshot(
            RemoteLibraryEntity(snapshot.id, snapshot.name, address.host, address.port, address.fingerprint, System.currentTimeMillis(), snapshot.revision),
            snapshot.books.map { RemoteBookEntity(snapshot.id, it.bookKey, ShareWire.json.encodeToString(SharedBook.serializer(), it)) },
        )
        // The address is kept only after a good read; this is how add and enterCode hand the new
        // token to the follow loop.
        library.address = address
        library.revision = snapshot.revision
        library.named.value = snapshot.name
        library.shelf.value = snapshot.books.map { shelved(snapshot.id, it) }
    }

    /** Trades the code for a token; answers the token and the certificate that was shown. */
    private suspend fun pair(address: ShareAddress, code: String, deviceName: String) = withContext(Dispatchers.IO) {
        val body = ShareWire.json.encodeToString(ShareWire.Pair.serializer(), ShareWire.Pair(code, deviceName)).toByteArray()
        client.open(address, "POST", "/pair", mapOf("Content-Type" to "application/json"), body).use {
            when (it.status) {
                200 -> decode(it, ShareWire.Paired.serializer()) to it.fingerprint
                403 -> throw ShareFailure.WrongCode()
                429 -> throw ShareFailure.Locked()
                else -> throw ShareFailure.Protocol("pairing answered ${it.status}")
            }
        }
    }

    private fun shelved(library: String, book: SharedBook) = book.withFiles(
        covers.file(library, book.bookKey).takeIf { book.cover && it.exists() }?.let(covers::uri),
    ) { n -> client.audioUri(library, book.bookKey, n) }

    private fun ShareStream.ok(): ShareStream = also {
        if (status == 200) return@also
        close()
        throw if (status == 403) ShareFailure.NeedsCode() else ShareFailure.Protocol("answered $status")
    }

    // A read that breaks throws Unreachable, and JSON that does not fit shape throws Protocol;
    // kotlinx serialization's decoding errors are IllegalArgumentException subtypes.
    private fun <T> decode(stream: ShareStream, shape: KSerializer<T>): T =
        try {
            ShareWire.json.decodeFromString(shape, stream.body.readBytes().decodeToString())
        } catch (e: IOException) {
            throw ShareFailure.Unreachable(e)
        } catch (e: IllegalArgumentException) {
            throw ShareFailure.Protocol("not the answer of a library")
        }

    companion object {
        const val CONNECT_MS = 4_000
        const val READ_MS = 6_000

        /** The sharer pings every 15 s; a stream silent for longer has lost it. */
        const val STREAM_READ_MS = 40_000

        private const val AGAIN_MS = 500L
    }
}
