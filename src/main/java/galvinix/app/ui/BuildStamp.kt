/*
 * Reads the build's commit and build time from properties text and turns them into the version
 * label shown to users.
 */
package galvinix.app.ui

import java.io.StringReader
import java.util.Properties

/** Which commit a build came from and when it was built, read from build-stamp.properties. */
data class BuildStamp(val commit: String?, val built: String?) {
    companion object {
        /** The stamp in properties text with the keys "commit" and "built"; null when both are blank. */
        fun parse(text: String): BuildStamp? {
            val props = Properties().apply { load(StringReader(text)) }
            // Blank values count as missing, so a file with both keys empty or absent gives null
            // rather than an empty stamp.
            return BuildStamp(props.getProperty("commit")?.trim()?.ifEmpty { null }, props.getProperty("built")?.trim()?.ifEmpty { null })
                .takeIf { it.commit != null || it.built != null }
        }

        /** The version as shown: "0.17.15", or "0.17.15 (abc1234, 2025-01-31)" with a stamp. */
        fun label(version: String, stamp: BuildStamp?): String {
            // Only the parts present are shown, commit first: a stamp with just commit abc1234
            // gives "0.17.15 (abc1234)".
            val parts = listOfNotNull(stamp?.commit, stamp?.built)
            return if (parts.isEmpty()) version else "$version (${parts.joinToString(", ")})"
        }
    }
}
