package galvinix.desktop.player

/**
 * One parametric equaliser band: centre frequency, bandwidth and gain.
 */
data class FxBand(val centreHz: Double, val bandwidthHz: Double, val gainDb: Double)
