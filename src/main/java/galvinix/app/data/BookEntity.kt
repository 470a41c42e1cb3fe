package galvinix.app.data

/** One row of table `books`. */
data class BookEntity(
    val bookKey: String,
    val rootId: Long,
    val location: String,
    val locationKind: String,
    val title: String,
    val subtitle: String? = null,
    val authors: String = "",
    val narrators: String = "",
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val description: String? = null,
    val language: String? = null,
    val identified: Boolean = false,
    val confidence: String = "",
    val form: String? = null,
    val durationSec: Double = 0.0,
    val fileCount: Int = 0,
    val hasCover: Boolean = false,
    val coverRelPath: String? = null,
    val coverUri: String? = null,
    val notes: String = "",
    val candidatesJson: String = "[]",
    val lastSeenAt: Long = 0,
    val imagesJson: String = "[]",
    val addedAt: Long = 0,
    val fileDescription: String? = null,
) {
    /** The names in [authors], one a line. */
    val authorList: List<String> get() = authors.lines().map(String::trim).filter(String::isNotEmpty)
}
