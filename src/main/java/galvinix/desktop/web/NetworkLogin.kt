/*
 * Guards the page served on the network with one password and in-memory session tokens. first
 * stores a PBKDF2 verifier in the SecretStore and opens a session; enter and change both pass
 * through checked, which applies the shared back-off before any hash is computed; valid and leave
 * only touch the session set. The sessions, the wrong count and the wait deadline belong to this
 * instance, and every method that touches them is synchronized on it, so requests on several
 * threads share one count.
 */
package galvinix.desktop.web

import galvinix.desktop.SecretStore
import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The page's password when it is served on the network (`serve --network`).
 *
 * Only a salted PBKDF2 verifier of the password is kept, in [store]; the first visitor chooses the
 * password. A right password opens a session: a random token that the page sends like the launch
 * token. Sessions live in memory, so a restart logs every page out. After [TRIES] wrong passwords
 * in a row every attempt waits, 30 s at first and twice as long after each further wrong one.
 */
class NetworkLogin(
    private val store: SecretStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The answer to a login call: session carries a token only with OK, and for change it is the
     * caller's own session, which may be null.
     */
    class Entry(val outcome: Outcome, val session: String? = null)

    /**
     * WAIT means the back-off deadline has not passed, whatever the password; NOT_SET means no
     * verifier is stored yet, so first has to be called.
     */
    enum class Outcome { OK, WRONG, WAIT, TOO_SHORT, ALREADY_SET, NOT_SET }

    private val sessions = mutableSetOf<String>()
    /**
     * Wrong passwords in a row; only a right one resets it, so waiting out a deadline does not
     * give back the free tries.
     */
    private var wrong = 0
    /**
     * Clock time before which every check answers WAIT; 0 means no wait.
     */
    private var waitUntil = 0L

    /** False when this system cannot keep the verifier to its owner. */
    val usable: Boolean get() = store.available

    /**
     * Asks the store on each read; nothing is cached here.
     */
    val passwordSet: Boolean get() = store.get() != null

    /** Logs in with the password. */
    @Synchronized
    fun enter(password: String): Entry {
        // With no verifier stored, NOT_SET is answered before the back-off is looked at, so such
        // calls never count as wrong.
        val stored = store.get() ?: return Entry(Outcome.NOT_SET)
        checked(stored, password)?.let { return it }
        // A right password always opens a new token; tokens opened earlier stay valid.
        return Entry(Outcome.OK, open())
    }

    /** Sets the first password; refused once one is set. */
    @Synchronized
    fun first(password: String): Entry {
        // The stored check comes first, so once a password exists even a too-short one answers
        // ALREADY_SET.
        if (store.get() != null) return Entry(Outcome.ALREADY_SET)
        if (password.length < MIN_LENGTH) return Entry(Outcome.TOO_SHORT)
        store.set(verifier(password))
        return Entry(Outcome.OK, open())
    }

    /** Replaces the password; every session but the caller's [session] ends. */
    @Synchronized
    fun change(session: String?, password: String, next: String): Entry {
        val stored = store.get() ?: return Entry(Outcome.NOT_SET)
        checked(stored, password)?.let { return it }
        if (next.length < MIN_LENGTH) return Entry(Outcome.TOO_SHORT)
        store.set(verifier(next))
        // Keeps only the caller's token; a null or unknown session leaves the set empty, so every
        // page has to log in again.
        sessions.retainAll { it == session }
        return Entry(Outcome.OK, session)
    }

    @Synchronized
    fun leave(session: String?) {
        // Removing a null or unknown token changes nothing.
        sessions.remove(session)
    }

    /** Whether [session] is open; every session is compared in full. */
    @Synchronized
    fun valid(session: String): Boolean =
        sessions.fold(false) { found, open -> MessageDigest.isEqual(open.toByteArray(), session.toByteArray()) || found }

    // Null when the password is right; else the outcome to answer with.
    private fun checked(stored: String, password: String): Entry? {
        val now = clock()
        // The wait is checked before the password, so a right password during the wait still
        // answers WAIT and leaves the count as it is.
        if (now < waitUntil) return Entry(Outcome.WAIT)
        if (matches(stored, password)) {
            wrong = 0
            return null
        }
        wrong++
        if (wrong >= TRIES) waitUntil = now + (WAIT_MS shl minOf(wrong - TRIES, 10))
        return Entry(Outcome.WRONG)
    }

    /**
     * Adds a fresh token to the open sessions and returns it.
     */
    private fun open(): String = token().also { sessions += it }

    companion object {
        /** The shortest password; the page's hint and minLength say the same. */
        const val MIN_LENGTH = 8
        const val TRIES = 5
        const val WAIT_MS = 30_000L
        /**
         * Iteration count written into each new verifier; matches reads the count back from the
         * stored string, so verifiers made with another count still check.
         */
        private const val ROUNDS = 120_000
        private val random = SecureRandom()

        /**
         * 64 hex digits from 32 random bytes; %02x on a Byte prints two digits for negative values
         * too.
         */
        private fun token(): String =
            ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        // "pbkdf2$rounds$salt$hash", salt and hash in Base64.
        private fun verifier(password: String): String {
            // A new random salt per verifier, so the same password stored twice gives different
            // strings.
            val salt = ByteArray(16).also(random::nextBytes)
            val b64 = Base64.getEncoder()
            return "pbkdf2\$$ROUNDS\$${b64.encodeToString(salt)}\$${b64.encodeToString(hash(password, salt, ROUNDS))}"
        }

        // A verifier that does not parse matches no password.
        private fun matches(stored: String, password: String): Boolean = runCatching {
            // Destructuring needs at least four '$'-separated parts and throws inside runCatching
            // with fewer; any extra parts are ignored.
            val (kind, rounds, salt, hash) = stored.split('$')
            val b64 = Base64.getDecoder()
            // MessageDigest.isEqual compares every byte and does not stop at the first that
            // differs.
            kind == "pbkdf2" &&
                MessageDigest.isEqual(hash(password, b64.decode(salt), rounds.toInt()), b64.decode(hash))
        }.getOrDefault(false)

        /**
         * A 256-bit key from PBKDF2 with HMAC-SHA256; the same password, salt and rounds always
         * give the same bytes, which matches relies on.
         */
        private fun hash(password: String, salt: ByteArray, rounds: Int): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, rounds, 256)).encoded

        /** Lower-case names this machine may be called by in a Host header. */
        fun machineNames(): Set<String> {
            // When the local host cannot be resolved, no names are returned.
            val here = runCatching { InetAddress.getLocalHost() }.getOrNull() ?: return emptySet()
            val host = here.hostName.lowercase()
            // setOfNotNull drops a canonical name that failed and merges duplicates; for a host
            // named desk.lan the set holds desk.lan, its canonical name and desk.local.
            return setOfNotNull(
                host,
                runCatching { here.canonicalHostName.lowercase() }.getOrNull(),
                "${host.substringBefore('.')}.local",
            )
        }

        /** Whether [peer] is on this machine or a private network: loopback, site- or link-local, fc00::/7. */
        fun private(peer: InetAddress): Boolean =
            peer.isLoopbackAddress || peer.isSiteLocalAddress || peer.isLinkLocalAddress ||
                (peer is Inet6Address && peer.address[0].toInt() and 0xfe == 0xfc)
    }
}
