/*
 * Gives the probes bounds-checked random reads over one open file: every typed reader goes through
 * bytes, which seeks and reads fully, and be then assembles the big-endian value. The instance
 * holds one file position, so it serves one reader at a time, and it has to be closed.
 */
package galvinix.harvest

import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile

/**
 * A file opened for reading at any position, as the probes read audio files: big-endian numbers
 * and byte runs, each checked against the file's end.
 */
class FileRandomAccess private constructor(private val file: RandomAccessFile) : Closeable {
    /**
     * Read once at open; later reads are checked against this length, not the file's current size.
     */
    val length: Long = file.length()

    /** [n] bytes at [pos]; throws [EOFException] when the file ends before them. */
    fun bytes(pos: Long, n: Int): ByteArray {
        // pos + n is a Long sum, so a large n cannot wrap past the check.
        if (pos < 0 || n < 0 || pos + n > length) throw EOFException("$n bytes at $pos pass the end of the file ($length)")
        val b = ByteArray(n)
        file.seek(pos)
        file.readFully(b)
        return b
    }

    fun u8(pos: Long): Int = bytes(pos, 1).be(0, 1).toInt()

    fun u16(pos: Long): Int = bytes(pos, 2).be(0, 2).toInt()

    fun u32(pos: Long): Long = bytes(pos, 4).be(0, 4)

    /**
     * All 64 bits are kept, so a value with the top bit set comes back negative.
     */
    fun u64(pos: Long): Long = bytes(pos, 8).be(0, 8)

    /** [n] bytes at [pos] as ISO-8859-1 text, as box types and frame ids are. */
    fun text(pos: Long, n: Int): String = String(bytes(pos, n), Charsets.ISO_8859_1)

    override fun close() = file.close()

    companion object {
        fun open(file: File): FileRandomAccess = FileRandomAccess(RandomAccessFile(file, "r"))
    }
}

/** The big-endian number in [n] bytes from [at]. */
internal fun ByteArray.be(at: Int, n: Int): Long {
    var v = 0L
    // Bytes 0x01 0x02 give (0x01 shl 8) or 0x02 = 258; and 0xff keeps a byte such as 0xff from
    // sign-extending.
    for (i in at until at + n) v = (v shl 8) or (this[i].toLong() and 0xff)
    return v
}
