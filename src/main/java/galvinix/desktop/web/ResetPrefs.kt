/*
 * Wraps EqualizerEdits.reset as a file-private extension returning the reset PlaybackPrefs.
 */
package galvinix.desktop.web

import galvinix.app.playback.EqualizerEdits
import galvinix.app.playback.PlaybackPrefs

private fun EqualizerEdits.resetPrefs(prefs: PlaybackPrefs): PlaybackPrefs = reset(prefs)
