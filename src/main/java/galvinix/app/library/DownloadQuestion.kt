/*
 * Holds one download offer and the number of books it concerns.
 */
package galvinix.app.library

/** A question put to the user of a new library: may covers or descriptions be downloaded for the [count] books that lack them. */
data class DownloadQuestion(val kind: Kind, val count: Int) {
    enum class Kind { COVERS, DESCRIPTIONS }
}
