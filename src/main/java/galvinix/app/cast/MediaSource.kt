/*
 * Reads a media file's bytes as streams that start at any offset.
 */
package galvinix.app.cast

import java.io.InputStream

/** Bytes of a media file that can be read from any offset, for serving ranges of it. */
interface MediaSource {
    val length: Long

    fun open(offset: Long): InputStream
}
