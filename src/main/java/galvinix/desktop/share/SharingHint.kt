package galvinix.desktop.share

import galvinix.desktop.Texts

/** The sharing hint for this OS: the base text, plus a firewall note on
 *  Windows. `os` defaults to the running system's name. */
fun sharingHint(
    t: Texts,
    os: String = System.getProperty("os.name").orEmpty(),
): String = t["desktop_share_hint"] + (if (os.startsWith("Windows")) " ${t["desktop_share_firewall"]}" else "")
