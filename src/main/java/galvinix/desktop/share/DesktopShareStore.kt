/*
 * Implements ShareStore by reading plain share settings from DesktopSettings and keeping the
 * identity and access record in ShareSecrets. Each public flow maps one field of settings.share or
 * accessNow and emits only on change. One lock serializes libraryId, identity, access and
 * saveAccess, so each value is minted at most once. Writes go to storage first and then to the
 * in-memory copy.
 */
package galvinix.desktop.share

import galvinix.app.share.ShareAccessState
import galvinix.app.share.ShareCode
import galvinix.app.share.ShareIdentity
import galvinix.app.share.ShareStore
import galvinix.desktop.DesktopSettings
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Share settings live in DesktopSettings; the access code and the accepted
// recipient tokens are kept in ShareSecrets so they survive a restart.
class DesktopShareStore(
    private val settings: DesktopSettings,
    private val secrets: ShareSecrets,
    internal val deviceName: String = settings.deviceName,
) : ShareStore {

    private val lock = Any()

    /** Kept in-process; persisted on change. null when nothing is stored yet. */
    private val accessNow = MutableStateFlow(secrets.read(ACCESS)?.decodeAccess())

    /**
     * Caches the identity after the first identity() call, so ShareSecrets is read only once.
     */
    private var identityNow: ShareIdentity? = null

    /* ── Settings-backed ── */

    override val enabled: Flow<Boolean> = settings.share.map { it.enabled }.distinctUntilChanged()
    override val searching: Flow<Boolean> = settings.share.map { it.searching }.distinctUntilChanged()
    /**
     * A blank stored name, such as "  ", falls back to deviceName.
     */
    override val name: Flow<String> =
        settings.share.map { it.name.ifBlank { deviceName } }.distinctUntilChanged()
    /**
     * Emits an empty string until an access record has been stored.
     */
    override val code: Flow<String> = accessNow.map { it?.code.orEmpty() }.distinctUntilChanged()
    /**
     * An empty stored id is reported as null.
     */
    override val ownLibraryId: Flow<String?> =
        settings.share.map { it.libraryId.ifEmpty { null } }.distinctUntilChanged()

    override suspend fun setEnabled(v: Boolean) =
        settings.updateShare { it.copy(enabled = v) }

    override suspend fun setSearching(v: Boolean) =
        settings.updateShare { it.copy(searching = v) }

    override suspend fun setName(v: String) =
        settings.updateShare { it.copy(name = ShareStore.cleanName(v)) }

    /**
     * The first call stores a random UUID, and later calls return that same id.
     */
    override suspend fun libraryId(): String = synchronized(lock) {
        val current = settings.share.value.libraryId
        if (current.isEmpty()) UUID.randomUUID().toString().also { id ->
            settings.updateShare { it.copy(libraryId = id) }
        } else current
    }

    /* ── Identity (persisted in secrets) ── */

    override suspend fun identity(): ShareIdentity = synchronized(lock) {
        identityNow ?: run {
            // A stored identity that fails to decode counts as absent, so a new one is created and
            // overwrites it.
            val existing = secrets.read(IDENTITY)?.let { runCatching { ShareIdentity.decode(it) }.getOrNull() }
            (existing ?: ShareIdentity.create("galvinix", Instant.now()).also { secrets.write(IDENTITY, it.encode()) })
                .also { identityNow = it }
        }
    }

    /* ── Persisted credentials ── */

    override suspend fun access(): ShareAccessState = synchronized(lock) {
        // First open mints the code; after that the same code persists until
        // it is replaced through saveAccess().
        accessNow.value?.takeIf { it.code.isNotEmpty() }
            ?: ShareAccessState(ShareCode.new(), emptySet()).also(::keep)
    }

    /**
     * Replaces both the code and the token set.
     */
    override suspend fun saveAccess(state: ShareAccessState) = synchronized(lock) { keep(state) }

    private fun keep(state: ShareAccessState) {
        // Line 0 = code, rest = accepted tokens (sorted).
        secrets.write(ACCESS, (listOf(state.code) + state.tokens.sorted()).joinToString("\n"))
        // Updated only after the write, so a failed write leaves the old state in place.
        accessNow.value = state
    }

    private fun String.decodeAccess(): ShareAccessState? {
        // Empty lines are skipped, so "ABC\n\nt1\nt1" decodes to code ABC with tokens {t1}, and an
        // empty string decodes to null.
        val lines = split('\n').filter { it.isNotEmpty() }
        val code = lines.firstOrNull() ?: return null
        return ShareAccessState(code, lines.drop(1).toSet())
    }

    private companion object {
        const val IDENTITY = "identity"
        const val ACCESS = "access"
    }
}
