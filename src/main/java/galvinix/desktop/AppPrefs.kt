package galvinix.desktop

import galvinix.app.scan.RegionPolicy
import galvinix.app.sync.SyncAuto
import galvinix.app.sync.SyncKinds
import galvinix.app.ui.library.LandscapeLayout
import galvinix.app.ui.library.LibraryLayout
import galvinix.app.ui.library.LibraryOrder
import galvinix.app.ui.library.LibraryView
import galvinix.app.ui.library.PortraitLayout
import galvinix.app.ui.library.TopRowIcons

import kotlinx.serialization.Serializable

/**
 * The desktop app's preferences.
 *
 * [normalized] cleans the stored values before the app uses them.
 */
@Serializable
data class AppPrefs(
    val language: String = "",
    /** [LandscapeLayout] as text, for wide windows. */
    val wideLayout: String = LandscapeLayout.DEFAULT.name,
    /** [PortraitLayout] as text, for narrow windows. */
    val narrowLayout: String = PortraitLayout.DEFAULT.name,
    val view: String = "TITLE",
    val descending: Boolean = false,
    /** How many recent books are shown. */
    val recentShown: Int = 3,
    /** Whether the recent block is collapsed. */
    val recentCollapsed: Boolean = false,
    /** What the window's close button does. */
    val onClose: String = "KEEP",
    val port: Int = DEFAULT_PORT,
    /** A region code, cleaned by [RegionPolicy]; empty when unset. */
    val searchRegion: String = "",
    /** ALWAYS or NEVER, for fetching covers, descriptions and ratings. */
    val coverDownload: String = "ALWAYS",
    val descriptionDownload: String = "ALWAYS",
    val ratingDownload: String = "ALWAYS",
    /** Columns of the card grid, clamped by [LibraryLayout.clampCardColumns]. */
    val cardColumns: Int = 4,
    /** The window's colour theme. */
    val theme: String = "SYSTEM",
    /** [SectionStyle] as text: how a view's sections are marked. */
    val sectionStyle: String = SectionStyle.DEFAULT.name,
    // Sync with another device: when it runs and which kinds of data it exchanges.
    val syncAtStart: Boolean = true,
    val syncOnStop: Boolean = true,
    /** Minutes between automatic syncs, normalized by [SyncAuto.minutes]; 0 for none. */
    val syncEvery: Int = 0,
    /** Which kinds of data are synced; see [syncKinds]. */
    val syncProgress: Boolean = true,
    val syncBookmarks: Boolean = true,
    val syncStatistics: Boolean = true,
    val syncSettings: Boolean = false,
    val syncNotes: Boolean = true,
    /** The top row's icons, as TopRowIcons.format writes them. */
    val topRowIcons: String = TopRowIcons.format(TopRowIcons.DEFAULT),
) {
    /** The sync toggles as one [SyncKinds]. */
    fun syncKinds(): SyncKinds = SyncKinds(
        syncProgress,
        syncBookmarks,
        syncStatistics,
        syncSettings,
        syncNotes,
    )

    /** A copy with each stored value passed through its parser or clamp;
     *  an unknown language, close action or out-of-range port falls back
     *  to its default. */
    fun normalized(): AppPrefs {
        // Matches are exact and case-sensitive, so "never" becomes ALWAYS and an onClose of "keep"
        // falls back to "KEEP". A port of 80 or 70000 becomes DEFAULT_PORT, while 1024 and 65535
        // are kept. The top row's icons go through parse and then format, so the stored text is
        // rewritten in the form format writes. Fields not named here, such as the sync toggles,
        // keep their stored values.
        return copy(
            language = if (language in Texts.LANGS) language else "",
            wideLayout = LandscapeLayout.parse(wideLayout).name,
            narrowLayout = PortraitLayout.parse(narrowLayout).name,
            view = LibraryView.parse(view).name,
            // descending and recentCollapsed keep their stored values
            recentShown = LibraryOrder.clampRecent(recentShown),
            onClose = OnClose.entries.find { it.name == onClose }?.name ?: "KEEP",
            port = if (port in 1024..65535) port else DEFAULT_PORT,
            searchRegion = RegionPolicy.clean(searchRegion),
            coverDownload = download(coverDownload),
            descriptionDownload = download(descriptionDownload),
            ratingDownload = download(ratingDownload),
            cardColumns = LibraryLayout.clampCardColumns(cardColumns),
            theme = Theme.parse(theme).name,
            sectionStyle = SectionStyle.parse(sectionStyle).name,
            // syncAtStart and syncOnStop keep their stored values
            syncEvery = SyncAuto.minutes(syncEvery),
            // the kind toggles keep their stored values
            topRowIcons = TopRowIcons.format(TopRowIcons.parse(topRowIcons)),
        )
    }

    /** A download policy other than NEVER becomes ALWAYS. */
    private fun download(stored: String) = if (stored == "NEVER") stored else "ALWAYS"

    /**
     * DEFAULT_PORT lies inside the 1024..65535 range that normalized accepts, so a stored default
     * port is never replaced.
     */
    companion object {
        /** The port used when no valid one is stored. */
        const val DEFAULT_PORT = 47823
    }
}
