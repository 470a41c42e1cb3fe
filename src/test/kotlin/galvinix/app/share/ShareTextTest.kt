/*
 * Tests the text side of sharing: parsing a typed address, the fixed-address system property,
 * share codes, and the rows offered for choosing a library. Every test stands alone. Only the
 * property test touches global state, and it clears the property again.
 */
package galvinix.app.share

import galvinix.app.library.LibraryId
import galvinix.desktop.share.AddressChoice
import galvinix.desktop.share.Chosen
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShareTextTest {
    @Test
    fun `typed addresses are read as the sharer shows them`() {
        // Surrounding spaces are trimmed.
        assertEquals(ShareAddress("192.168.1.5", 47823), ShareAddressText.parse(" 192.168.1.5:47823 "))
        // A scheme in any case and a trailing slash are dropped.
        assertEquals(ShareAddress("pc.local", 1), ShareAddressText.parse("HTTPS://pc.local:1/"))
        // An IPv6 address round-trips through the form AddressChoice.shown produces.
        assertEquals(ShareAddress("fe80::1", 47900), ShareAddressText.parse(AddressChoice.shown("fe80::1", 47900)))
        // Rejected: no port, port 0, port 65536, non-digit port, empty host, a space in the host,
        // IPv6 without a port, empty brackets, and empty text.
        for (bad in listOf("pc.local", "pc:0", "pc:65536", "pc:12a", ":47823", "a b:1", "fe80::1", "[fe80::1]", "[]:1", "")) {
            assertNull(ShareAddressText.parse(bad), bad)
        }
    }

    @Test
    fun `the address setting makes two copies on one machine share over 127_0_0_1`() {
        // The property is set before now() reads it, and finally clears it even when the assertion
        // fails.
        System.setProperty(AddressChoice.FIXED, "127.0.0.1")
        try {
            assertEquals(Chosen(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), false), AddressChoice.now())
        } finally {
            System.clearProperty(AddressChoice.FIXED)
        }
    }

    @Test
    fun `a code matches with spaces typed in it, and an empty code matches nothing`() {
        // A new code is six digits.
        assertTrue(ShareCode.new().let { it.length == 6 && it.all(Char::isDigit) })
        // Spaces in a typed code are ignored.
        assertTrue(ShareCode.same(" 123 456", "123456"))
        assertFalse(ShareCode.same("123457", "123456"))
        // An empty code does not match even another empty code.
        assertFalse(ShareCode.same("", ""))
    }

    @Test
    fun `a remembered library heard on the network is offered, not shown unreachable`() {
        val local = LibraryId.LOCAL
        val kitchen = LibraryId("k")
        // The arguments are remembered libraries, libraries heard on the network, and the active
        // library.
        val rows = LibrarySelection.rows(
            listOf(Remembered(kitchen, "Kitchen", Reach.UNREACHABLE, "10.0.0.2", 1)),
            listOf(FoundLibrary("new", "Attic", "10.0.0.3", 2), FoundLibrary("k", "Kitchen", "10.0.0.4", 3)),
            kitchen,
        )
        // Local comes first, then the remembered Kitchen, then the newly heard Attic; Kitchen,
        // heard again under the same id "k", is not listed twice.
        assertEquals(listOf(local.value, "k", "new"), rows.map { it.id.value })
        assertEquals(listOf(false, true, false), rows.map { it.active })
        // Kitchen is stored as UNREACHABLE but was heard, so no away state is shown.
        assertNull(rows[1].away)
        // Not heard, the same library shows UNREACHABLE.
        assertEquals(Away.UNREACHABLE, LibrarySelection.rows(listOf(Remembered(kitchen, "K", Reach.UNREACHABLE, "h", 1)), emptyList(), local)[1].away)
    }
}
