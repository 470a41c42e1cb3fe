/*
 * Turns the sharing engine's state and events into serializable objects for the page, one per
 * event named in each comment. Each map only copies the fields across. A ShareNote is sent by its
 * name, and no note sends null.
 */
package galvinix.app.ui.sharing

import galvinix.app.share.ShareNote
import galvinix.app.share.ShareState
import kotlinx.serialization.Serializable

/** `sharing.state`: whether the library is served, where, and to how many listeners. */
@Serializable
data class EngineStateDto(val running: Boolean, val host: String, val port: Int, val listeners: Int) {
    companion object {
        fun map(s: ShareState): EngineStateDto = EngineStateDto(s.running, s.host, s.port, s.listeners)
    }
}

/** `sharing.event`: why sharing does not run, by the note's name; null when nothing is wrong. */
@Serializable
data class EngineEventDto(val note: String?) {
    companion object {
        fun map(n: ShareNote?): EngineEventDto = EngineEventDto(n?.name)
    }
}

/** `sharing.settings`: the name the library is shared under, and whether it is hidden. */
@Serializable
data class ShareSettingsDto(val peerName: String, val appearOffline: Boolean)

/** `sharing.waiting`: sharing waits for a network. */
@Serializable
data class WaitingDto(val waiting: Boolean) {
    companion object {
        fun map(waiting: Boolean): WaitingDto = WaitingDto(waiting)
    }
}

/** `sharing.code`: the code listeners type now. */
@Serializable
data class CodeEventDto(val code: String) {
    companion object {
        fun map(code: String): CodeEventDto = CodeEventDto(code)
    }
}
