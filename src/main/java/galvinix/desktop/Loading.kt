/*
 * Draws the startup loading screen: a fixed-size navy panel with the bundled icon, a title, a
 * status line and a sliding bar. paint draws everything from a step counter, so the same frame can
 * go to an offscreen image through picture or to a live window through open, whose Swing timer
 * advances step and repaints. barAt turns step into the lit span of the bar.
 */
package galvinix.desktop

import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Regex

object Loading {

    /**
     * Returns null when headless or when there is no text, so callers get no status text at all in
     * those cases.
     */
    fun text(asked: String?, headless: Boolean): String? {
        if (headless || asked.isNullOrBlank()) return null
        // Each literal backslash-u escape with four hex digits is parsed in base 16 and replaced
        // by that single character; other text is kept.
        return asked.replace(Regex("\\\\u([0-9a-fA-F]{4})")) { it.groupValues[1].toInt(16).toChar().toString() }
    }

    fun barAt(step: Int, track: Int, bar: Int, by: Int): Pair<Int, Int> {
        // The bar slides through track + bar positions, starting fully left of the track; with
        // track 324, bar 90 and by 6, step 0 gives at = -90 (nothing drawn), step 20 gives
        // 30..120, and step 60 gives 270..324 after clipping.
        val at = (step * by) % (track + bar) - bar
        return max(at, 0) to min(at + bar, track)
    }

    // Bundled icon, loaded lazily; null if it is missing or unreadable.
    private val icon: BufferedImage? by lazy {
        runCatching { Loading::class.java.getResourceAsStream("icon.png")?.use(ImageIO::read) }.getOrNull()
    }

    private val navy = Color(0x1B2A41)
    private val lighter = Color(0x2C3E5A)
    private val cream = Color(0xF2E9D8)
    private val muted = Color(0xB6B0A8)

    // Whole loading screen drawn into any graphics with fixed logical pixels: navy panel, cream type.
    fun paint(g: Graphics2D, text: String, step: Int) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // Navy panel with a 1px lighter edge.
        g.color = lighter; g.fillRect(0, 0, WIDTH, HEIGHT)
        g.color = navy; g.fillRect(1, 1, WIDTH - 2, HEIGHT - 2)
        val logo = 64
        val logoT = 26 + 10
        icon?.let { g.drawImage(it, 28, logoT, logo, logo, null) }
        paintWrite(g, "Galvinix", 28 + logo + 16, logoT, Font("SansSerif", Font.BOLD, 28), cream)
        paintWrite(g, text, 28 + logo + 17, logoT + 42, Font("SansSerif", Font.PLAIN, 15), muted)
        // Indeterminate bar near the bottom.
        val left = 28
        val track = WIDTH - 2 * left
        val thick = 4
        g.color = lighter
        g.fillRect(left, HEIGHT - 36, track, thick)
        val (from, to) = barAt(step, track, BAR, BAR_STEP)
        // Empty spans, as at step 0, are skipped.
        if (to > from) {
            g.color = cream
            g.fillRect(left + from, HEIGHT - 36, to - from, thick)
        }
    }

    fun picture(text: String, step: Int): BufferedImage {
        val img = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        paint(g, text, step); g.dispose()
        return img
    }

    // Open a small undecorated loading window. Returns a closer that disposes the window and stops its animation.
    fun open(text: String): () -> Unit {
        var close: () -> Unit = {}
        // Any failure while building the window is swallowed, leaving close as a no-op.
        runCatching {
            SwingUtilities.invokeAndWait {
                var step = 0
                val window = JWindow().apply {
                    contentPane = object : JComponent() {
                        override fun paintComponent(g: Graphics) = Loading.paint(g as Graphics2D, text, step)
                    }
                    setSize(WIDTH, HEIGHT)
                    setLocationRelativeTo(null)
                }
                // The timer fires on the event thread every 30 ms, so step and repaint stay on
                // that thread.
                val timer = Timer(30) { step++; window.contentPane.repaint() }
                window.isVisible = true
                timer.start()
                // invokeLater lets the closer be called from any thread.
                close = { SwingUtilities.invokeLater { timer.stop(); window.dispose() } }
            }
        }
        return close
    }

    // drawString y is the baseline; label it from the top instead.
    private fun paintWrite(g: Graphics2D, s: String, x: Int, top: Int, font: Font, color: Color) {
        g.font = font; g.color = color
        g.drawString(s, x, top + g.fontMetrics.ascent)
    }

    const val WIDTH = 380
    const val HEIGHT = 168
    private const val BAR = 90
    private const val BAR_STEP = 6
}
