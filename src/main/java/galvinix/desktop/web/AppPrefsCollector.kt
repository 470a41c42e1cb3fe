/*
 * Turns each change of the app prefs into events: an empty settings event first, then player, scan
 * and sync snapshots that Events builds anew for every change.
 */
package galvinix.desktop.web

import galvinix.desktop.AppPrefs

import kotlinx.coroutines.flow.FlowCollector

internal class AppPrefsCollector(private val events: Events) :
    FlowCollector<AppPrefs> {
    /**
     * Any app prefs change republishes settings, then player, scan and sync snapshots, in that
     * order.
     */
    override suspend fun emit(value: AppPrefs) {
        events.publish("settings", "{}")
        events.publish("player", events.player()); events.publish("scan", events.scan()); events.publish(
            "sync",
            events.sync()
        )
    }
}
