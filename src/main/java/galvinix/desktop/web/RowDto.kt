package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** A row the web frontend renders. */
@Serializable
data class RowDto(
    val key: String,
    val title: String,
    val author: String,
    val meta: String,
    val fraction: Float,
    val badge: String?,
    val badgeText: String?,
    val read: Boolean,
    val description: String?,
    val cover: String?,
    /** True when the book has a note. */
    val hasNotes: Boolean = false,
    /** The first line of that note. */
    val noteLine: String? = null,
)
