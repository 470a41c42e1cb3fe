package galvinix.desktop

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * The tray image, drawn rather than shipped: an open book, white pages on a rounded blue square.
 */
object TrayPicture {
    /** The pixel sizes the image is offered in. */
    val SIZES = listOf(16, 22, 24, 32, 48, 64, 96)

    fun draw(s: Int): BufferedImage {
        val img = BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0x29406F) // background with rounded corners
        // The corner arc is s/4, so a 16 px icon has 4 px corners.
        g.fillRoundRect(0, 0, s, s, s / 4, s / 4)

        g.color = Color.WHITE
        // For s = 16: m=2, mid=8, top=4, bot=12, r=1. The left page covers x 2..6 and the right
        // page x 9..13, leaving a 2 px spine at x 7..8.
        val m = s / 6
        val mid = s / 2
        val top = s / 4
        val bot = s - s / 4
        val r = s / 10
        g.fillRoundRect(m, top, mid - m - 1, bot - top, r, r) // left page
        g.fillRoundRect(mid + 1, top, mid - m - 1, bot - top, r, r) // right page
        // The spine is the gap between the two pages.
        g.dispose()
        return img
    }

    /**
     * ARGB bytes, w*h*4, row-major. Each pixel is written big-endian, so the byte order does not depend on
     * host endianness.
     */
    fun argb(s: Int): ByteArray {
        // One sRGB ARGB int per pixel, row-major with scansize s.
        val pixels = draw(s).getRGB(0, 0, s, s, null, 0, s)
        val out = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, p ->
            out[i * 4] = (p ushr 24).toByte()
            out[i * 4 + 1] = (p shr 16).toByte()
            out[i * 4 + 2] = (p shr 8).toByte()
            out[i * 4 + 3] = p.toByte()
        }
        return out
    }
}
