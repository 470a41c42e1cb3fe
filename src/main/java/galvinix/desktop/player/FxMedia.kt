/*
 * Controls one opened media item and reports its readiness, end and failure through Events.
 */
package galvinix.desktop.player

internal interface FxMedia {
    interface Events {
        fun ready()
        fun ended()
        fun failed(message: String)
    }

    fun play()
    fun pause()
    fun seek(ms: Long)
    fun dispose()

    var rate: Double
    var volume: Double
    var boostDb: Int
    var equalizer: List<Int>
    var balance: Int

    val positionMs: Long
    /**
     * Reads 0 unless an implementation knows the length.
     */
    val durationMs: Long get() = 0L
}
