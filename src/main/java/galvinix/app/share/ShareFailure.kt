package galvinix.app.share

/** Why talking to a sharer failed. */
sealed class ShareFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The sharer could not be reached, or the connection broke. */
    class Unreachable(cause: Throwable) : ShareFailure("unreachable", cause)

    /** The typed code was refused. */
    class WrongCode : ShareFailure("wrong code")

    /** The sharer takes no code for a while after too many wrong ones. */
    class Locked : ShareFailure("locked")

    /** The sharer no longer takes this device's token. */
    class NeedsCode : ShareFailure("needs the code")

    /** The sharer answered something this version does not understand. */
    class Protocol(what: String) : ShareFailure(what)

    /** Another library, or another certificate, answered at the address. */
    class NotTheLibrary : ShareFailure("not the library")
}
