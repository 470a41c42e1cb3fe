package galvinix.app.library

/** The stored form of the new-library questions. */
object NewLibraryQuestions {
    /** The stored state; an unknown or missing name is [NewLibraryState.NONE]. */
    fun parse(stored: String?): NewLibraryState = NewLibraryState.entries.find { it.name == stored } ?: NewLibraryState.NONE

    /** The stored answered kinds; unknown names are dropped. */
    fun parseKinds(stored: List<String>): Set<DownloadQuestion.Kind> =
        stored.mapNotNull { name -> DownloadQuestion.Kind.entries.find { it.name == name } }.toSet()
}
