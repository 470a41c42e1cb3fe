/*
 * Builds the sync texts of the settings page from a SyncReport or a SettingsOffer, taking every
 * string from a TextSource. The band checks the report's error first, so a refused or failed sync
 * never shows device counts or warnings. The offer line picks a short time or a short date and
 * time depending on whether the change was today.
 */
package galvinix.app.sync

import galvinix.app.ui.StatusBand
import galvinix.app.ui.TextSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The sync texts the settings show. */
object SyncText {
    /**
     * The status line of the last sync: none yet, refused, failed, or synced at [format] of its
     * time, warning of what it skipped. [now] is when the line is shown.
     */
    fun band(last: SyncReport?, t: TextSource, now: Long, format: (Long) -> String): StatusBand {
        // No report yet means no sync has run, which gets the neutral tone.
        last ?: return StatusBand(StatusBand.Tone.NONE, t.text("sync_band_never"))
        // Only these three errors end the band early; a WRITE error, or no error, still reports
        // the sync and adds a warning.
        when (last.error) {
            SyncReport.Error.LIBRARY -> return StatusBand(StatusBand.Tone.ERROR, t.text("sync_note_inside_library"))
            SyncReport.Error.FOLDER -> return StatusBand(StatusBand.Tone.ERROR, t.text("sync_status_folder"))
            SyncReport.Error.FAILED -> return StatusBand(StatusBand.Tone.ERROR, t.text("sync_band_failed", format(last.at)))
            else -> Unit
        }
        // The device count picks the plural form and is passed again after the time, so 3 devices
        // choose the other form and fill in the time and 3.
        val text = if (last.devices.isEmpty()) t.text("sync_band_alone", format(last.at))
        else t.plural("sync_band_done", last.devices.size, format(last.at), last.devices.size)
        // Each warning appears only when its list is non-empty, or for the write warning only on a
        // WRITE error; the rest drop out through listOfNotNull.
        val warnings = listOfNotNull(
            t.text("sync_band_write").takeIf { last.error == SyncReport.Error.WRITE },
            last.damaged.takeIf { it.isNotEmpty() }?.let { t.text("sync_band_damaged", it.joinToString(", ")) },
            last.newer.takeIf { it.isNotEmpty() }?.let { t.text("sync_band_newer", it.joinToString(", ")) },
            last.clockAhead.takeIf { it.isNotEmpty() }?.let { t.text("sync_band_clock", it.joinToString(", ")) },
        )
        // Any warning turns the tone from OK to WARNING and puts the warnings, joined by spaces,
        // in the detail.
        return if (warnings.isEmpty()) StatusBand(StatusBand.Tone.OK, text)
        else StatusBand(StatusBand.Tone.WARNING, text, warnings.joinToString(" "))
    }

    /**
     * The line under the settings question: which device, how many settings differ, and when the
     * newest changed, as a time today or as a date and time. [own] is this device's program.
     */
    fun settingsOffer(
        offer: SettingsOffer,
        t: TextSource,
        own: SettingsProgram,
        now: Long,
        zone: ZoneId,
        locale: Locale,
    ): String {
        val at = Instant.ofEpochMilli(offer.at).atZone(zone)
        // Both instants are compared as calendar dates in the same zone, so a change just before
        // midnight counts as another day shortly after it.
        val today = at.toLocalDate() == Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val style = if (today) DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        else DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        // The count of differing settings picks the plural form and also fills the text, after the
        // device name and before the formatted time.
        return t.plural("sync_offer_hint", offer.differ, offer.device, offer.differ, style.withLocale(locale).format(at))
    }
}
