/*
 * Reads the page's index.html from the classpath under /web and checks the markup that the server
 * relies on. It checks the exact dark-theme link the server rewrites, that every src and href
 * names a plain .js or .css file found beside the page, and that nothing is inline.
 */
package galvinix.desktop.web

import galvinix.desktop.Theme
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PageTest {
    private fun resource(name: String): String? = PageTest::class.java.getResource("/web/$name")?.readText()

    /** WebServer swaps the media query of this exact link for the chosen theme. */
    @Test
    fun indexHoldsTheDarkLinkThatTheServerRewrites() {
        val html = assertNotNull(resource("index.html"))
        assertTrue("""<link id="dark" rel="stylesheet" href="dark.css" media="${Theme.SYSTEM.darkWhen}">""" in html)
    }

    /** The server serves only plain names (no inner dots), and its Content-Security-Policy refuses inline script and style. */
    @Test
    fun everyFileThePageLoadsIsThereUnderAServedNameAndNothingIsInline() {
        val html = assertNotNull(resource("index.html"))
        // Captures each src or href value up to any #, so fragment-only links are skipped.
        val loaded = Regex("""(?:src|href)="([^"#]+)"""").findAll(html).map { it.groupValues[1] }.toList()
        assertTrue(loaded.size > 2)
        for (name in loaded) {
            assertTrue(Regex("[A-Za-z0-9_-]+\\.(js|css)").matches(name), name)
            assertNotNull(resource(name), name)
        }
        // Matches a script tag without src, any style tag or style attribute, or an on-event
        // attribute; find gives null when there is none.
        assertNull(Regex("""<script(?![^>]*\ssrc=)|<style|\sstyle=|\son[a-z]+=""").find(html)?.value)
    }
}
