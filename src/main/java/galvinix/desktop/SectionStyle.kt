package galvinix.desktop

/**
 * How the player draws its chapter sections.
 */
enum class SectionStyle {
    PLAIN,

    HEADS,

    BOXES,

    INSET,

    NUMBERED,
    /**
     * Kotlin requires this semicolon to end the entries before the companion object.
     */
    ;

    companion object {
        val DEFAULT = HEADS

        // Unknown or missing names fall back to DEFAULT.
        fun parse(name: String?): SectionStyle = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
