/*
 * Answers every playback-preference change with two events in a fixed order: an empty settings
 * event first, then a player event from events.player().
 */
package galvinix.desktop.web

import galvinix.app.playback.PlaybackPrefs

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackPrefsCollector(private val events: Events) :
    FlowCollector<PlaybackPrefs> {
    /**
     * Only settings and player are republished here, unlike app prefs changes.
     */
    override suspend fun emit(value: PlaybackPrefs) {
        events.publish("settings", "{}")
        events.publish("player", events.player())
    }
}
