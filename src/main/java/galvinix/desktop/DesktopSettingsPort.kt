package galvinix.desktop

import galvinix.app.playback.PlaybackPrefs
import galvinix.app.sync.SettingsPort
import galvinix.app.sync.SettingsProgram
import galvinix.app.sync.SyncSetting
import galvinix.app.sync.SyncedSettings
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Desktop's settings port for sync: moves the synced playback and app
 * settings in and out as JSON fields, laying incoming values over the
 * current ones and reading each back through the normalizing fold.
 */
class DesktopSettingsPort(private val settings: DesktopSettings) : SettingsPort {
    override val program = SettingsProgram.DESKTOP

    /**
     * Only these names ever leave or enter this device; all others are filtered out both ways.
     */
    private val names: Set<String> = SyncedSettings.of(program).toSet()

    override suspend fun values(): Map<String, JsonElement> {
        val all = fields(PlaybackPrefs.serializer(), settings.playback.value) +
            fields(AppPrefs.serializer(), settings.app.value)
        return all.filterKeys { it in names }
    }

    // Each incoming value is read back through the same fold local writes use.
    override suspend fun apply(values: Map<String, JsonElement>) {
        // Each value is normalized on its own before anything is written.
        val own = values.filterKeys { it in names }.mapValues { (name, v) -> normalize(name, v) }
        // Nothing synced for this program means no write at all.
        if (own.isEmpty()) return
        // Both prefs objects are rewritten in one call, and each still passes its fold even when
        // no keys of its own arrived.
        settings.updateBoth(
            playback = { p -> laidOver(PlaybackPrefs.serializer(), p, own.filterKeys { it in PLAYBACK }).clamped() },
            app = { a -> laidOver(AppPrefs.serializer(), a, own.filterKeys { it in APP }).normalized() },
        )
    }

    override suspend fun ledger(): List<SyncSetting> = settings.settingsLedger
    override suspend fun saveLedger(ledger: List<SyncSetting>) { settings.settingsLedger = ledger }

    // Unknown names pass through as-is.
    fun normalize(name: String, value: JsonElement): JsonElement = when (name) {
        in PLAYBACK -> readBack(PlaybackPrefs.serializer(), PlaybackPrefs(), name, value, PlaybackPrefs::clamped)
        in APP -> readBack(AppPrefs.serializer(), AppPrefs(), name, value, AppPrefs::normalized)
        else -> value
    }

    private companion object {
        /**
         * encodeDefaults keeps every field in the encoded object, so the PLAYBACK and APP key sets
         * are complete and getValue in readBack finds the name.
         */
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

        // Field names from the one shared schema — not a copy of it.
        val PLAYBACK = fields(PlaybackPrefs.serializer(), PlaybackPrefs()).keys
        val APP = fields(AppPrefs.serializer(), AppPrefs()).keys

        // An @Serializable prefs object always encodes to an object.
        fun <T> fields(serializer: KSerializer<T>, value: T): JsonObject =
            json.encodeToJsonElement(serializer, value).jsonObject

        // Decode current+merge — the incoming values take precedence per key.
        fun <T> laidOver(serializer: KSerializer<T>, current: T, values: Map<String, JsonElement>): T =
            if (values.isEmpty()) current else json.decodeFromJsonElement(
                serializer,
                JsonObject(fields(serializer, current) + values),
            )

        // Lays the peer value over defaults and reads back what the fold
        // made of it; an unparseable value drops to the defaults.
        fun <T> readBack(serializer: KSerializer<T>, defaults: T, name: String, value: JsonElement, fix: (T) -> T): JsonElement {
            val o = try {
                // A value of the wrong type fails to decode, so the defaults' value for that name
                // is returned instead of the peer's.
                json.decodeFromJsonElement(serializer, JsonObject(fields(serializer, defaults) + (name to value)))
            } catch (_: Exception) {
                defaults
            }
            return fields(serializer, fix(o)).getValue(name)
        }
    }
}
