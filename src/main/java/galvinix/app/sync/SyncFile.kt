/*
 * Defines the JSON layout of a device's file together with its naming, encoding and decoding. The
 * engine writes one with encode under name(deviceId), filters the folder with isDeviceFile, and
 * reads other files with decode, which checks the format before full decoding. Every field but
 * deviceId has a default, so a file lacking the others still decodes.
 */
package galvinix.app.sync

import galvinix.app.data.BookNoteEntity
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.KeyMapEntity
import galvinix.app.data.ListeningEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.StopEntity
import galvinix.app.data.SyncTombstoneEntity
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One device's file in the sync folder, `galvinix-<deviceId>.json`: who wrote it and when, the
 * kinds it carries, and its records of those kinds. A list of a kind that is off stays empty; an
 * empty list never deletes anything, only [tombstones] do. Rows are written as the tables hold
 * them; the ids of stops, bookmarks and notes mean nothing to a reader.
 */
@Serializable
data class SyncFile(
    val format: Int = FORMAT,
    val deviceId: String,
    val deviceName: String = "",
    val exportedAt: Long = 0,
    val kinds: SyncKinds = SyncKinds(),
    val progress: List<ProgressEntity> = emptyList(),
    val stops: List<StopEntity> = emptyList(),
    val readMarks: List<ReadMarkEntity> = emptyList(),
    val confirmations: List<ConfirmationEntity> = emptyList(),
    val ownRatings: List<OwnRatingEntity> = emptyList(),
    val bookmarks: List<BookmarkEntity> = emptyList(),
    /** This device's own listening time per day. */
    val listening: List<ListeningEntity> = emptyList(),
    val notes: List<BookNoteEntity> = emptyList(),
    val settings: List<SyncSetting> = emptyList(),
    val tombstones: List<SyncTombstoneEntity> = emptyList(),
    /** Book keys that changed on a device, old to new. */
    val keyMap: List<KeyMapEntity> = emptyList(),
) {
    companion object {
        /** The format this version writes; a file of a higher one is skipped. */
        const val FORMAT = 1
        const val PREFIX = "galvinix-"
        const val SUFFIX = ".json"

        /**
         * ignoreUnknownKeys lets files with extra fields under the same format still decode;
         * encodeDefaults writes every field, empty lists included.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * For device id abc the name is galvinix-abc.json.
         */
        fun name(deviceId: String) = "$PREFIX$deviceId$SUFFIX"

        /** Whether [name] is a device file at all; temporary and other files are not. */
        fun isDeviceFile(name: String) = name.startsWith(PREFIX) && name.endsWith(SUFFIX)

        /**
         * The bytes are the UTF-8 text of the JSON.
         */
        fun encode(file: SyncFile): ByteArray = json.encodeToString(serializer(), file).encodeToByteArray()

        /**
         * The file [bytes] hold, or null when a newer format wrote them: the format is read before
         * the rest, so that a newer layout is not taken for damage.
         */
        fun decode(bytes: ByteArray): SyncFile? {
            // Invalid UTF-8 is replaced, not rejected; malformed JSON throws a
            // SerializationException, which SyncEngine counts as damage.
            val tree = json.parseToJsonElement(bytes.decodeToString())
            // A top level that is not an object throws; a missing or non-integer format reads as 0
            // and goes on to full decoding, while a format of 2 gives null.
            if ((tree.jsonObject["format"]?.jsonPrimitive?.intOrNull ?: 0) > FORMAT) return null
            return json.decodeFromJsonElement(serializer(), tree)
        }
    }
}
