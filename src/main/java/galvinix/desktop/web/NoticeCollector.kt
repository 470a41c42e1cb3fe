/*
 * Turns each held player event into a "notice" event whose payload is a JSON-encoded NoticeEvent
 * holding the notice's localised text.
 */
package galvinix.desktop.web

import galvinix.app.playback.PlayerEvent
import kotlinx.coroutines.flow.FlowCollector

// Publishes the localised notice text of each held event.
class NoticeCollector(
    private val events: Events,
) : FlowCollector<PlayerEvent.Held> {
    override suspend fun emit(held: PlayerEvent.Held) {
        // The key comes from noticeKey and is looked up in texts that are fetched again for each
        // event.
        val value = NoticeEvent(events.app.texts().get(noticeKey(held.notice)))
        events.publish("notice", Web.json.encodeToString(NoticeEvent.serializer(), value))
    }
}
