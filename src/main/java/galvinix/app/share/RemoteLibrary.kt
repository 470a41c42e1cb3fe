/*
 * Presents a shared library through the Library interface. Books come from the in-memory shelf
 * that RemoteLibraries fills, while marks and the player store's writes go to the local
 * repository. The mutable fields are @Volatile or state flows because RemoteLibraries updates them
 * from IO coroutines while others read them.
 */
package galvinix.app.share

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository
import galvinix.app.data.RatingEntity
import galvinix.app.library.Library
import galvinix.app.library.LibraryBooks
import galvinix.app.library.LibraryId
import galvinix.app.library.LibraryMarks
import galvinix.app.playback.PlayerStore
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * A library another copy shares with this device: its books as last received, where it is
 * served and how it answers. The marks left in it (progress, bookmarks, ...) are this device's
 * own, kept in [local] by book key. [RemoteLibraries] keeps it current.
 */
class RemoteLibrary(
    override val id: LibraryId,
    name: String,
    address: ShareAddress,
    private val local: LibraryRepository,
) : Library {
    internal val named = MutableStateFlow(name)
    override val name: StateFlow<String> = named.asStateFlow()

    /**
     * Stays CHECKING until follow publishes a first result.
     */
    internal val reached = MutableStateFlow(Reach.CHECKING)
    val reach: StateFlow<Reach> = reached.asStateFlow()

    /** Where it is served, with the certificate it must show and this device's token. */
    @Volatile var address: ShareAddress = address
        internal set

    internal val shelf = MutableStateFlow<List<BookWithFiles>>(emptyList())
    /**
     * The snapshot revision the shelf came from; it is 0 until load or a first refresh sets it.
     */
    @Volatile internal var revision = 0L

    /** The event stream open now; closing it ends the wait for its next line. */
    @Volatile internal var stream: ShareStream? = null

    /** Wakes the follow loop early: a new code, a new address. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Reads only the shelf: nothing here calls the sharer, and ratings are always empty.
     */
    override val books: LibraryBooks = object : LibraryBooks {
        override fun books(): Flow<List<BookEntity>> = shelf.map { list -> list.map { it.book } }

        override suspend fun bookOnce(bookKey: String): BookWithFiles? = shelf.value.firstOrNull { it.book.bookKey == bookKey }

        override suspend fun booksWithFilesOnce(): List<BookWithFiles> = shelf.value

        override fun ratings(): Flow<List<RatingEntity>> = flowOf(emptyList())

        override fun rating(bookKey: String): Flow<RatingEntity?> = flowOf(null)
    }

    override val marks: LibraryMarks = local

    override val editor: LibraryRepository? = null

    /** Its books, with this device's progress in them. */
    override fun playerStore(): PlayerStore = object : PlayerStore by local {
        override suspend fun bookOnce(key: String): BookWithFiles? = books.bookOnce(key)
    }
}
