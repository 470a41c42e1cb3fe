package galvinix.app.data

import galvinix.app.scan.Confirmed
import galvinix.core.discover.Match
import galvinix.core.model.Candidate

/** Turns identities between the stored confirmations, the books and the candidates found for them. */
object Identification {
    /**
     * The user-confirmed identities of the books in a snapshot, by location: each confirmation
     * whose book key is among [byKey]'s (key to location) becomes the book's candidate.
     */
    fun confirmed(confirmations: List<ConfirmationEntity>, byKey: Map<String, String>): Confirmed =
        confirmations.mapNotNull { c ->
            byKey[c.bookKey]?.let { location ->
                location to Candidate(
                    c.title, c.subtitle, BookEntity.split(c.authors), BookEntity.split(c.narrators), c.series, c.sequence,
                    c.year, c.language, c.description, c.form, c.url, c.source.orEmpty(), reason = CONFIRMED, imageUrl = c.imageUrl,
                )
            }
        }.toMap()

    /** [picked] with its empty fields filled from the other candidates of [all] that are the same work. */
    fun enrich(picked: Candidate, all: List<Candidate>): Candidate =
        all.filter { it !== picked && sameWork(it, picked) }.fold(picked) { c, o ->
            c.copy(
                subtitle = c.subtitle ?: o.subtitle, narrators = c.narrators.ifEmpty { o.narrators },
                series = c.series ?: o.series, sequence = c.sequence ?: o.sequence, year = c.year ?: o.year,
                language = c.language ?: o.language, description = c.description ?: o.description, form = c.form ?: o.form,
                imageUrl = c.imageUrl ?: o.imageUrl, url = c.url ?: o.url,
            )
        }

    /** The book's metadata as it stands, as the identity its user accepts. */
    fun accepted(book: BookEntity): Candidate = Candidate(
        book.title, book.subtitle, book.authorList, book.narratorList, book.series, book.sequence, book.year,
        book.language, form = book.form, source = ACCEPTED, reason = ACCEPTED,
    )

    /** Whether two candidates are the same work: the same title, told loosely, and an author in common. */
    fun sameWork(a: Candidate, b: Candidate): Boolean =
        Match.loose(a.title) == Match.loose(b.title) && Match.author(a.authors, b.authors)

    /** The reason of a candidate taken from a user's confirmation. */
    private const val CONFIRMED = "confirmed"

    /** Source and reason of the identity a user accepted as the book shows it. */
    private const val ACCEPTED = "accepted"
}
