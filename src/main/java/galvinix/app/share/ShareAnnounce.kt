/*
 * Builds the mDNS instance name that a sharer announces, and turns a discovered service back into
 * a FoundLibrary, dropping services of other versions or of this device.
 */
package galvinix.app.share

import java.net.Inet4Address
import java.net.InetAddress

/** What a shared library says of itself on the local network, and how an answer is read. */
object ShareAnnounce {
    /** An mDNS instance name holds at most 63 bytes of UTF-8. */
    private const val MAX_LABEL = 63

    /** The share name as an mDNS instance name: cut to 63 bytes on a character boundary. */
    fun label(name: String): String {
        // A blank name falls back to a fixed default, so the label is never empty.
        var label = name.trim().ifEmpty { "Galvinix" }
        while (label.toByteArray(Charsets.UTF_8).size > MAX_LABEL) {
            // A surrogate pair goes whole, so no half character is left at the end.
            label = label.dropLast(if (label.length > 1 && label[label.length - 1].isLowSurrogate()) 2 else 1)
        }
        return label
    }

    /**
     * The library an answer announces, or null when it is not one of ours in this version, is
     * this device's own ([mine]), or has no address yet. An IPv4 address is preferred.
     */
    fun found(
        name: String,
        attributes: Map<String, String>,
        addresses: List<InetAddress>,
        port: Int,
        mine: String?,
    ): FoundLibrary? {
        val id = attributes["id"]?.takeIf { it.isNotBlank() && it != mine } ?: return null
        // Only version 1 is read, and a port of 0 or less counts as none announced.
        if (attributes["v"] != "1" || port <= 0) return null
        val at = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull() ?: return null
        return FoundLibrary(id, name, at.hostAddress, port)
    }
}
