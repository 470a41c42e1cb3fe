/*
 * Maps a sharing failure to the error the add-library page shows; a wrong code and a missing code
 * both show as WRONG_CODE.
 */
package galvinix.app.share

/** Why a library could not be added, as the page tells it. */
enum class AddLibraryError {
    ADDRESS, UNREACHABLE, WRONG_CODE, LOCKED, PROTOCOL, NOT_THE_LIBRARY;

    companion object {
        fun of(e: ShareFailure): AddLibraryError = when (e) {
            is ShareFailure.Unreachable -> UNREACHABLE
            is ShareFailure.WrongCode, is ShareFailure.NeedsCode -> WRONG_CODE
            is ShareFailure.Locked -> LOCKED
            is ShareFailure.Protocol -> PROTOCOL
            is ShareFailure.NotTheLibrary -> NOT_THE_LIBRARY
        }
    }
}
