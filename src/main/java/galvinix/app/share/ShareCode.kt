/*
 * Makes and checks pairing codes. new draws six digits from SecureRandom, and same compares a
 * typed code with its spaces removed, so "123 456" matches "123456".
 */
package galvinix.app.share

import java.security.MessageDigest
import java.security.SecureRandom

/** The code a sharer shows and a listener types to pair with it. */
object ShareCode {
    /**
     * One generator is reused for every code.
     */
    private val random = SecureRandom()

    /** Six random digits, leading zeros kept. */
    fun new(): String = (1..6).joinToString("") { random.nextInt(10).toString() }

    /**
     * Whether [typed] is [code], spaces in it aside. Compared in constant time, so the time taken
     * does not tell how much of a guess was right; an empty code matches nothing.
     */
    fun same(typed: String, code: String): Boolean =
        code.isNotEmpty() &&
            MessageDigest.isEqual(typed.filterNot(Char::isWhitespace).toByteArray(), code.toByteArray())
}
