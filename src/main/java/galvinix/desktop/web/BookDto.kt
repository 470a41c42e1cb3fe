package galvinix.desktop.web

import galvinix.app.ui.bookmarks.BookmarkRowView
import kotlinx.serialization.Serializable

/** One book as the web client needs it. */
@Serializable
data class BookDto(
    val key: String,
    val title: String,
    val author: String,
    val meta: String,
    val description: String?,
    val descriptionSource: String?,
    val playLabel: String,
    val read: Boolean,
    val cover: String?,            // served cover URL, or null
    val chapters: List<ChapterDto>,
    val stops: List<StopDto>,
    val stopsEmpty: String,
    val bookmarks: List<BookmarkRowView>,
    val badge: String?,
    val candidates: Int,           // identify candidate count
    val sourceFolder: String,      // where the book is rooted on this machine
    val files: List<String>,       // media files inside the source folder
    // Initial disclosed window (-1 = no cap), their "show all" captions,
    // the stop cap, and the notes cap.
    val chaptersLimit: Int = -1,
    val bookmarksLimit: Int = -1,
    val showAllChapters: String = "",
    val showAllBookmarks: String = "",
    val stopsLimit: Int = -1,
    val showAllStops: String = "",
    val notesLimit: Int = -1,
    // Metadata: identity, read-only details, synopsis and its candidates,
    // ratings, and the editable fields.
    val identify: IdentifyDto = IdentifyDto(),
    val details: List<DetailDto> = emptyList(),
    val notes: String? = null,
    val edit: EditDto = EditDto(),
    val covers: CoversDto = CoversDto(),
    val coverQuery: String = "",
    val descriptions: List<DescriptionOptionDto> = emptyList(),
    val descriptionQuery: String = "",
    val descriptionEmpty: String? = null,
    val rating: String? = null,
    val ratingUrl: String? = null,
    val ratingAsk: RatingAskDto = RatingAskDto(),
    val ownStars: Int = 0,
    val ownRating: String? = null,
    val editable: Boolean = true,
    val queue: BookQueueDto = BookQueueDto(),
    val myNotes: List<NoteCardDto> = emptyList(),
)
