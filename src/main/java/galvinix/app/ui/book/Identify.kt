/*
 * Derives what a book page's identify section shows from the book, its confirmation and its
 * identification runs. IdentifyView decides whether the section opens and which actions it offers.
 * IdentifyState picks the run to report on and turns its status and candidate count into an
 * outcome.
 */
package galvinix.app.ui.book

import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.ui.library.RowBadge

/**
 * One online identification of a book: a failed one has its [reason] ("offline", "stopped",
 * "no-book" or what went wrong), a finished one its [status] ("agreed", "found", "none") and how
 * many [candidates] the book has now.
 */
data class IdentifyRun(
    val id: String,
    val phase: Phase,
    val reason: String? = null,
    val status: String? = null,
    val candidates: Int = 0,
) {
    /**
     * ENQUEUED and RUNNING count as still identifying; SUCCEEDED and FAILED count as ended.
     */
    enum class Phase { ENQUEUED, RUNNING, SUCCEEDED, FAILED }
}

/** What the identify part of a book page offers, from the book and its user's confirmation. */
object IdentifyView {
    enum class Action { CHOOSE, CHANGE, ACCEPT, IDENTIFY, EDIT, FORGET }

    /**
     * [open] when the part asks for attention, with the [hint] that an identified book is
     * uncertain; [confirmedAt] when its user confirmed it.
     */
    data class View(val open: Boolean, val hint: Boolean, val confirmedAt: Long?, val candidates: Int, val actions: List<Action>)

    fun of(book: BookEntity, confirmation: ConfirmationEntity?): View {
        val candidates = book.candidates.size
        /**
         * The hint applies only to an identified, unconfirmed book whose badge is UNCERTAIN.
         */
        val hint = book.identified && RowBadge.of(book) == RowBadge.UNCERTAIN && confirmation == null
        val actions = if (confirmation == null) {
            // For an unconfirmed book, choosing needs candidates and accepting needs an acceptable
            // book, while identifying and editing are always offered.
            listOfNotNull(Action.CHOOSE.takeIf { candidates > 0 }, Action.ACCEPT.takeIf { acceptable(book) }, Action.IDENTIFY, Action.EDIT)
        } else {
            // Once the book is confirmed, the user can change or forget the confirmation instead.
            listOf(Action.CHANGE, Action.IDENTIFY, Action.EDIT, Action.FORGET)
        }
        /**
         * The section opens for an unconfirmed book that is either not identified or uncertain; a
         * confirmed book keeps it closed.
         */
        return View(confirmation == null && (!book.identified || hint), hint, confirmation?.confirmedAt, candidates, actions)
    }

    /** Whether its user may accept the book's details as they stand: an identified book they have not confirmed. */
    fun acceptable(book: BookEntity): Boolean = book.identified && RowBadge.of(book) != null
}

/** Where a book's identification runs stand. */
object IdentifyState {
    enum class Outcome { AGREED, FOUND, NONE }

    /** [outcome] is a finished run's status and candidate count; [offersChoice] when it found some. */
    data class State(val identifying: Boolean, val error: String?, val outcome: Pair<String, Int>?, val offersChoice: Boolean)

    /** The state of [runs]: the run [run] when it is among them, else the last that ended. */
    fun of(runs: List<IdentifyRun>, run: String?): State {
        val identifying = runs.any { it.phase == IdentifyRun.Phase.RUNNING || it.phase == IdentifyRun.Phase.ENQUEUED }
        /**
         * A requested run is shown even while it is still running, which gives no outcome rather
         * than falling back to an older run that ended.
         */
        val shown = runs.firstOrNull { it.id == run }
            ?: runs.lastOrNull { it.phase == IdentifyRun.Phase.SUCCEEDED || it.phase == IdentifyRun.Phase.FAILED }
        return when (shown?.phase) {
            // A failure always carries a non-null error, which is empty when the run had no
            // reason.
            IdentifyRun.Phase.FAILED -> State(identifying, shown.reason ?: "", null, false)
            // For example, status "found" with 3 candidates gives the outcome ("found", 3) and
            // offers a choice.
            IdentifyRun.Phase.SUCCEEDED -> State(identifying, null, shown.status.orEmpty() to shown.candidates, shown.candidates > 0)
            else -> State(identifying, null, null, false)
        }
    }

    /**
     * "agreed" wins whatever the count; otherwise only the count matters, so ("none", 3) is FOUND
     * and ("found", 0) is NONE.
     */
    fun outcomeKind(kind: String, count: Int): Outcome = when {
        kind == "agreed" -> Outcome.AGREED
        count > 0 -> Outcome.FOUND
        else -> Outcome.NONE
    }
}
