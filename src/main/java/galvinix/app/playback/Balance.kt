/*
 * Clamps balance values and turns them into display text.
 */
package galvinix.app.playback

import galvinix.app.ui.TextSource
import kotlin.math.abs

/** Left-right balance, from -100 (left only) to 100 (right only). */
object Balance {
    fun clamp(value: Int): Int = value.coerceIn(-100, 100)

    /**
     * Out-of-range values are clamped first, so 150 reads as right 100. Left values are shown
     * without their sign.
     */
    fun text(value: Int, t: TextSource): String {
        val v = clamp(value)
        return when {
            v < 0 -> t.text("balance_left", abs(v))
            v > 0 -> t.text("balance_right", v)
            else -> t.text("balance_center")
        }
    }
}
