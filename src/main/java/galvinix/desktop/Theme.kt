package galvinix.desktop

/** The color theme; darkWhen is the media query under which the dark style applies. */
enum class Theme(val darkWhen: String) {
    SYSTEM("(prefers-color-scheme: dark)"),
    /**
     * "not all" never matches, so LIGHT is never dark; "all" always matches, so DARK always is.
     */
    LIGHT("not all"),
    DARK("all");

    companion object {
        /** The theme with this name, or SYSTEM. */
        fun parse(name: String?): Theme = entries.find { it.name == name } ?: SYSTEM
    }
}
