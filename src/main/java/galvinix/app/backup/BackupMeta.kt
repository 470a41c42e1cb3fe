package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * What a backup says of itself: its [format], the program [version] and device that wrote it, and
 * when. [entries] are the zip's other entries with their sizes: a backup that lacks one is damaged.
 */
@Serializable
data class BackupMeta(
    val format: Int,
    val version: String = "",
    val createdAt: Long = 0,
    val deviceId: String = "",
    val deviceName: String = "",
    val program: String = "",
    val entries: Map<String, Long> = emptyMap(),
)
