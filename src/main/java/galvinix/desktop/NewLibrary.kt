package galvinix.desktop

import galvinix.app.covers.CoverDownload
import galvinix.app.data.LibraryRepository
import galvinix.app.library.DownloadQuestion
import galvinix.app.library.NewLibraryQuestions
import galvinix.app.library.NewLibraryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the new-library state in step with the books and the busy flag,
 * and asks and settles the cover and description download questions.
 */
class NewLibrary(
    private val settings: DesktopSettings,
    private val repo: LibraryRepository,
    private val busy: Flow<Boolean>,
    /** What the two questions' Yes actually clicks. */
    private val online: OnlineJobs,
) {
    /**
     * Serializes answer so two calls cannot both spend the same pending question.
     */
    private val answering = Mutex()

    fun watch(scope: CoroutineScope) {
        scope.launch {
            // The state itself is dropped; it is combined only so that any change to it re-runs
            // settle.
            combine(settings.newLibrary, busy, repo.books()) { _, b, books ->
                b to books
            }.collect { (b, books) ->
                settings.updateNewLibrary { current, answered ->
                    NewLibraryQuestions.settle(current, b, books, answered) to answered
                }
            }
        }
    }

    suspend fun folderAdding(add: suspend () -> Long): Long {
        // Counted before add runs, so onFolderAdded sees the library as it was.
        val before = repo.books().first().size
        val id = add()
        settings.updateNewLibrary { current, answered ->
            val next = NewLibraryQuestions.onFolderAdded(current, before)
            // A changed state starts a fresh round, so both questions are asked again; an
            // unchanged one keeps earlier answers.
            next to if (next != current) emptySet() else answered
        }
        return id
    }

    suspend fun question(): DownloadQuestion? {
        if (settings.newLibrary.value != NewLibraryState.ASKING) return null
        val books = repo.books().first()
        return NewLibraryQuestions.pending(books, settings.newLibraryAnswered).firstOrNull()
    }

    /** Spends the question and starts the provider where asked. */
    suspend fun answer(
        kind: DownloadQuestion.Kind,
        download: Boolean,
        setting: CoverDownload,
    ): Boolean = answering.withLock {
        // Re-checked under the lock: an answer to a question that is no
        // longer the pending one is ignored.
        if (question()?.kind != kind) return@withLock false
        val books = repo.books().first()
        settings.updateNewLibrary { current, answered ->
            val next = answered + kind
            // Settled at once with the new answer counted, not left to the watcher.
            NewLibraryQuestions.settle(current, false, books, next) to next
        }
        // Declining still writes a mode, NEVER, so the refusal is stored.
        val fetch = if (download) setting else CoverDownload.NEVER
        settings.updateApp {
            when (kind) {
                DownloadQuestion.Kind.COVERS -> it.copy(coverDownload = fetch.name)
                DownloadQuestion.Kind.DESCRIPTIONS -> it.copy(descriptionDownload = fetch.name)
            }
        }
        if (download) when (kind) {
            DownloadQuestion.Kind.COVERS -> online.startCoverPass()
            DownloadQuestion.Kind.DESCRIPTIONS -> online.startDescriptionPass()
        }
        true
    }

}
