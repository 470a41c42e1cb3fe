/*
 * Formats times, book lengths, jump lengths and speeds with fixed patterns, and parses typed times
 * back to milliseconds. Locale.ROOT is used throughout, so digits and separators never follow the
 * user's locale.
 */
package galvinix.app.ui

import java.text.Normalizer
import java.util.Locale

// Language-free texts for times, lengths, jumps and speeds.

/** A clock text: "1:01" below one hour, "1:02:03" from one hour on; negative times show as 0:00. */
fun formatTime(ms: Long): String {
    // For example, 3723000 ms gives 3723 s, h 1, m 2 and s 3, so "1:02:03"; hours are not wrapped
    // at 24.
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = total / 60 % 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s) else "%d:%02d".format(Locale.ROOT, m, s)
}

/** A book's length: "12 h 05 min" from one hour on, "47 min" below. */
fun formatDurationShort(seconds: Double): String {
    // Minutes are truncated, so 3599 s shows as 59 min, and 7500 s as 125 min, which is "2 h 05
    // min".
    val minutes = if (seconds.isNaN() || seconds <= 0) 0L else (seconds / 60).toLong()
    val h = minutes / 60
    return if (h > 0) "%d h %02d min".format(Locale.ROOT, h, minutes % 60) else "$minutes min"
}

/** A jump length: "30 s", "5 min" or "1:30 min". */
fun formatJump(seconds: Int): String = when {
    // Negative values also take this branch, for example "-5 s".
    seconds < 60 -> "$seconds s"
    seconds % 60 == 0 -> "${seconds / 60} min"
    else -> "%d:%02d min".format(Locale.ROOT, seconds / 60, seconds % 60)
}

/** A speed with one or two decimals: "1.0×", "1.25×". */
fun formatSpeed(speed: Float): String =
    "%.2f".format(Locale.ROOT, speed).removeSuffix("0") + "×"

/**
 * A typed time in milliseconds: "ss", "m:ss" or "h:mm:ss", seconds with an optional fraction.
 * Fields after the first are below 60. Null for anything else.
 */
fun parseTime(text: String): Long? {
    // For example, "1:02:03.5" splits into 1, 02 and 03.5. The fraction pads to 500 and the fields
    // fold to 62 minutes, giving (62 × 60 + 3) × 1000 + 500 = 3723500.
    val fields = text.trim().split(':')
    if (fields.size > 3) return null
    val last = Regex("""(\d+)(?:\.(\d{1,3}))?""").matchEntire(fields.last()) ?: return null
    // The return inside map leaves parseTime itself, since map is inline, so one empty or
    // non-digit field, as in "1::30", rejects the whole text.
    val whole = fields.dropLast(1).map { f -> f.takeIf { it.all(Char::isDigit) && it.isNotEmpty() }?.toLongOrNull() ?: return null }
    val seconds = last.groupValues[1].toLongOrNull() ?: return null
    // A lone seconds field may exceed 59, so "90" gives 90000; the first of several fields has no
    // bound either.
    if (whole.isNotEmpty() && (seconds > 59 || whole.drop(1).any { it > 59 })) return null
    val fraction = last.groupValues[2].padEnd(3, '0').toLong()
    return (whole.fold(0L) { acc, f -> acc * 60 + f } * 60 + seconds) * 1000 + fraction
}

/** A share from 0 to 1 as a whole percent. */
internal fun percentOf(fraction: Float): Int = (fraction.coerceIn(0f, 1f) * 100).toInt()

/** Text folded for searching: lower case, accents dropped, so "Émile" is found by "emile". */
internal fun folded(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
