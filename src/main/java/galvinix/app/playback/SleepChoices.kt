/*
 * Holds the fixed list of sleep timer lengths, in minutes.
 */
package galvinix.app.playback

/** The sleep timer's preset lengths, in minutes. */
object SleepChoices {
    val MINUTES: List<Int> = listOf(5, 10, 15, 30, 45, 60, 90)
}
