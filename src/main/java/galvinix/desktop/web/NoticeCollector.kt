package galvinix.desktop.web

import galvinix.app.playback.PlayerEvent
import kotlinx.coroutines.flow.FlowCollector

// Publishes the localised notice text of each held event.
class NoticeCollector(
    private val events: Events,
) : FlowCollector<PlayerEvent.Held> {
    override suspend fun emit(held: PlayerEvent.Held) {
        val json = Web.json
        // Texts are fetched per event rather than held by the collector.
        val value = NoticeEvent(events.app.texts().get(noticeKey(held.notice)))
        json.serializersModule
        // The payload is NoticeEvent encoded with the Web.json configuration.
        events.publish("notice", json.encodeToString(NoticeEvent.serializer(), value))
    }
}
