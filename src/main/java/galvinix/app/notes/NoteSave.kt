/*
 * Formats the "saved at" line of the notes editor from a save time, as a short localized time in
 * the system's default time zone.
 */
package galvinix.app.notes

import galvinix.app.ui.TextSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The line the notes editor shows after a save. */
object NoteSave {
    fun savedLine(changedAt: Long, t: TextSource, locale: Locale): String = t.text(
        "notes_saved_at",
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(Instant.ofEpochMilli(changedAt).atZone(ZoneId.systemDefault())),
    )
}
