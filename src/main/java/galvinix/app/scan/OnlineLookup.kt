/*
 * Gives a book its online candidates and, when the best one scores well, takes its identity.
 * Candidates are reused from earlier answers or requested from the sources, scored against the
 * book's own title and authors, and recorded in found for the next detection. The score decides
 * both whether the book is identified and the reason given for each candidate.
 */
package galvinix.app.scan

import galvinix.core.discover.Http
import galvinix.core.discover.Match
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.sources.DefaultSources
import galvinix.core.model.Candidate

/**
 * The online half of detection: a book's candidates from the sources through [http], scored
 * against what its files tell, and the identity the best gives when it matches well. Answers in
 * [known] for the same search are used again unless the look-up is [fresh] (a user's own).
 */
internal class OnlineLookup(private val http: Http, private val policy: SearchPolicy, private val known: Discovery, private val fresh: Boolean) {
    /** The answers of this detection, by book key. */
    val found = mutableMapOf<String, Discovery.Found>()

    /** [book] with its candidates, best first; identified by the best one when it matches well. */
    fun identify(book: DetectedBook): DetectedBook {
        // The search key for reuse, for example "Title / A, B"; a changed title or author list
        // forces a new request.
        val query = listOf(book.title, book.authors.joinToString(", ")).joinToString(" / ")
        val before = known.books[book.bookKey]
        // When the sources are asked but none answers, the earlier candidates are kept even if
        // their query differs. Only a request that was answered is recorded in found.
        val candidates = before?.takeIf { !fresh && it.query == query }?.candidates
            ?: ask(book)?.also { found[book.bookKey] = Discovery.Found(query, it, System.currentTimeMillis()) }
            ?: before?.candidates.orEmpty()
        // Only the first candidate is scored here; the order comes from ask or from the stored
        // answer.
        val best = candidates.firstOrNull()?.let { it to score(book, it) }
        // Below 0.65 the book keeps what its files say, and only the candidates are attached.
        if (best == null || best.second < LIKELY) return book.copy(candidates = candidates)
        // A title match of 1.0 with an author in common scores 1.0 and gives HIGH. The same title
        // with no author in common scores 0.7 and gives MEDIUM. The language stays as the files
        // give it, when they give one.
        val c = best.first
        return book.copy(
            title = c.title, subtitle = c.subtitle ?: book.subtitle, authors = c.authors.ifEmpty { book.authors },
            year = c.year ?: book.year, language = book.language ?: c.language, identified = true,
            confidence = if (best.second >= SURE) DetectedBook.HIGH else MEDIUM, candidates = candidates,
        )
    }

    /** The sources' candidates for [book], best first with the reason each is offered; null when no source answered. */
    private fun ask(book: DetectedBook): List<Candidate>? {
        // A fresh counter, so that only this book's requests are counted.
        val counted = IdentifyOnline.Counting(http)
        val all = DefaultSources.forPolicy(policy).flatMap { it.candidates(counted, book.title, book.authors, policy) }
        // Null separates "nobody answered" from "answered with nothing", which is an empty list.
        if (counted.answered == 0) return null
        // Candidates scoring 0 are dropped. The best 10 are kept for a fresh look-up and 5
        // otherwise, and each gets a reason from its score.
        return all.map { it to score(book, it) }.filter { it.second > 0 }.sortedByDescending { it.second }
            .take(if (fresh) 10 else 5)
            .map { (c, s) -> c.copy(reason = if (s >= SURE) "title and author" else if (s >= LIKELY) "title" else "similar title") }
    }

    /** How well [c] fits what the files tell: the title counts most, an author in common the rest. */
    private fun score(book: DetectedBook, c: Candidate): Double =
        Match.title(book.title, c.title) * 0.7 + if (Match.author(book.authors, c.authors)) 0.3 else 0.0

    private companion object {
        const val SURE = 0.95
        const val LIKELY = 0.65

        /** An identity found online that its user may want to check. */
        const val MEDIUM = "MEDIUM"
    }
}
