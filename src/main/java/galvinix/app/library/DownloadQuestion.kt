package galvinix.app.library

/** A question put to the user of a new library: may covers or descriptions be downloaded. */
data class DownloadQuestion(val kind: Kind) {
    enum class Kind { COVERS, DESCRIPTIONS }
}
