/*
 * Packs a backup into one zip whose meta.json comes first and lists every other entry with its
 * size, and reads such zips back, treating any mismatch as damage. Names carry the device id and a
 * UTC stamp, so one device's files sort by time. Rows travel as flat JSON objects through json and
 * row. print hashes the encoded data with the covers' names and sizes so that unchanged backups
 * can be skipped.
 */
package galvinix.app.backup

import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The backup file: a zip of `meta.json` ([BackupMeta]), `data.json` ([BackupData]) and the cover
 * images under `covers/`. A `.json` file is an old export: a [BackupData] alone, with its meta inside.
 */
object BackupZip {
    /** The format this program writes and reads; a backup of a higher one is newer. */
    const val FORMAT = 1

    private const val META = "meta.json"
    private const val DATA = "data.json"
    private const val COVERS = "covers/"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Millisecond UTC stamp: the epoch becomes 19700101-000000-000, and such stamps sort as text
     * in time order.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC)

    /** A file of the backup folder with its meta when readable; [intact] when no entry is missing. */
    data class Listed(val file: File, val meta: BackupMeta?, val intact: Boolean)

    /** The backups of [folder], newest first. */
    fun listed(folder: BackupFolder): List<Listed> = folder.files().filter { it.name.endsWith(".zip") }.map { file ->
        runCatching {
            // A missing meta entry or bad JSON throws inside runCatching, and the file is listed
            // as damaged with no meta, sorted by its modification time.
            ZipFile(file).use { zip ->
                val meta = json.decodeFromString(BackupMeta.serializer(), zip.getInputStream(zip.getEntry(META)).readBytes().decodeToString())
                // Intact when every listed entry exists with the size the meta records.
                Listed(file, meta, meta.entries.all { (name, size) -> zip.getEntry(name)?.size == size })
            }
        }.getOrElse { Listed(file, null, false) }
    }.sortedByDescending { it.meta?.createdAt ?: it.file.lastModified() }

    /** A device's backup file name; names of one device sort by time. */
    internal fun name(deviceId: String, at: Long) = "galvinix-$deviceId-${stamp.format(Instant.ofEpochMilli(at))}.zip"

    /** Deletes all but the [keep] newest backups of the device; other devices' files stay. */
    internal fun prune(folder: BackupFolder, deviceId: String, keep: Int) =
        folder.files().filter { it.name.startsWith("galvinix-$deviceId-") && it.name.endsWith(".zip") }
            .sortedByDescending { it.name }.drop(keep).forEach { it.delete() }

    /**
     * Encodes with the same Json used for reading, so the bytes print hashes are exactly the bytes
     * written as data.json.
     */
    internal fun encode(data: BackupData): ByteArray = json.encodeToString(BackupData.serializer(), data).encodeToByteArray()

    /** A digest of the data and the cover files: equal prints, equal backups. */
    internal fun print(data: ByteArray, covers: List<File>): String {
        // Each cover enters as its name and length, not its contents: a.jpg of 2048 bytes adds the
        // text a.jpg:2048.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(data)
        covers.forEach { digest.update("${it.name}:${it.length()}".encodeToByteArray()) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Writes the zip: the meta first, listing the other entries with their sizes. */
    internal fun write(out: OutputStream, meta: BackupMeta, data: ByteArray, covers: List<File>) {
        // Sizes of data.json and of each covers/ entry as written, which read and listed check;
        // meta.json itself is not listed.
        val entries = mapOf(DATA to data.size.toLong()) + covers.associate { COVERS + it.name to it.length() }
        ZipOutputStream(out).use { zip ->
            fun put(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
            // The meta is written first with these entries filled in, replacing whatever entries
            // the caller's meta held.
            put(META, json.encodeToString(BackupMeta.serializer(), meta.copy(entries = entries)).encodeToByteArray())
            put(DATA, data)
            covers.forEach { put(COVERS + it.name, it.readBytes()) }
        }
    }

    /** A backup read whole: its data, and the cover images by file name. */
    internal class Read(val meta: BackupMeta, val data: BackupData, val covers: Map<String, ByteArray>, val oldExport: Boolean)

    /** Reads a zip or an old export; null when it is neither, or damaged. */
    internal fun read(bytes: ByteArray): Read? = runCatching {
        /**
         * Bytes that do not start with PK, the zip signature, are parsed as an old JSON export;
         * one without its own meta counts as the current format.
         */
        if (bytes.size < 2 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            val data = json.decodeFromString(BackupData.serializer(), bytes.decodeToString())
            return@runCatching Read(data.meta ?: BackupMeta(FORMAT), data, emptyMap(), true)
        }
        /**
         * Every entry is read whole by name, and a later entry with the same name replaces an
         * earlier one.
         */
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        /**
         * A zip with no meta.json throws from getValue and reads as damaged through runCatching.
         */
        val meta = json.decodeFromString(BackupMeta.serializer(), entries.getValue(META).decodeToString())
        /**
         * Any listed entry that is missing or of another size makes the backup damaged.
         */
        if (meta.entries.any { (name, size) -> entries[name]?.size?.toLong() != size }) return null
        // A newer format's data may not read here; the meta is enough to refuse it.
        val data = if (meta.format > FORMAT) BackupData() else json.decodeFromString(BackupData.serializer(), entries.getValue(DATA).decodeToString())
        /**
         * Covers are keyed by file name without the covers/ prefix, which is how load writes them.
         */
        Read(meta, data, entries.filterKeys { it.startsWith(COVERS) }.mapKeys { it.key.removePrefix(COVERS) }, false)
    }.getOrNull()

    /**
     * Numbers stay numbers and null stays null; any other value is stored as its toString text.
     */
    internal fun json(row: Map<String, Any?>) = JsonObject(
        row.mapValues { (_, v) -> if (v is Number) JsonPrimitive(v) else v?.let { JsonPrimitive(it.toString()) } ?: JsonNull },
    )

    /**
     * Strings come back as text, whole numbers as Long, other numbers as Double, and null or
     * nested JSON as null: 5 gives 5L and 2.5 gives 2.5.
     */
    internal fun row(o: JsonObject): Map<String, Any?> = o.mapValues { (_, v) ->
        (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { if (it.isString) it.content else it.longOrNull ?: it.doubleOrNull }
    }
}

/** What a backup holds: rows by table, the library folders and the book queue. */
@Serializable
internal data class BackupData(
    val tables: Map<String, List<JsonObject>> = emptyMap(),
    val folders: List<Folder> = emptyList(),
    val queue: List<String>? = null,
    /** Only an old export carries its meta here. */
    val meta: BackupMeta? = null,
) {
    /**
     * A library folder by URI and name, with the volume label place uses to find it on another
     * drive.
     */
    @Serializable
    data class Folder(val treeUri: String, val displayName: String, val volumeLabel: String? = null)
}
