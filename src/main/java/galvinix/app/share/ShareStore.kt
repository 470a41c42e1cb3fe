/*
 * Declares the sharer's settings that persist across launches, as flows to observe plus suspend
 * setters and getters, several of which make their value on first use. The server reads access on
 * every token check and every pairing, so whatever saveAccess stores judges the next request.
 */
package galvinix.app.share

import kotlinx.coroutines.flow.Flow

/**
 * What a sharer keeps between launches: the switches, the share name, its library id, its
 * certificate, and the code with the tokens handed out for it.
 */
interface ShareStore {
    val enabled: Flow<Boolean>
    val searching: Flow<Boolean>
    val name: Flow<String>

    /** Empty until a code exists. */
    val code: Flow<String>
    val ownLibraryId: Flow<String?>

    suspend fun setEnabled(v: Boolean)
    suspend fun setSearching(v: Boolean)
    suspend fun setName(v: String)

    /** The shared library's id, made on first use. */
    suspend fun libraryId(): String

    /** The certificate the library is served with, made on first use. */
    suspend fun identity(): ShareIdentity

    /** The code and the accepted tokens; a first code is made on first use. */
    suspend fun access(): ShareAccessState
    suspend fun saveAccess(state: ShareAccessState)

    companion object {
        // cleanName turns "  My\t\tlibrary \n" into "My library"; the second trim drops a space
        // the cut at 60 characters can leave at the end.
        const val MAX_NAME = 60

        /** A name as it is kept: trimmed, each run of spaces or control characters one space, at most [MAX_NAME] characters. */
        fun cleanName(v: String): String =
            v.replace(Regex("[\\s\\p{Cntrl}]+"), " ").trim().take(MAX_NAME).trim()
    }
}
