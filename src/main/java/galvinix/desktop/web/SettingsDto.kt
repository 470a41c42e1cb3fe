package galvinix.desktop.web

import galvinix.app.playback.PlaybackPrefs
import galvinix.app.ui.StatusBand
import galvinix.desktop.AppPrefs
import galvinix.desktop.DesktopLimits
import kotlinx.serialization.Serializable

/**
 * Serialized settings snapshot. On decode, fields without a default (playback, app, roots,
 * syncFolder, syncBand, syncing, scanning, deviceName, version, language) must be present, while
 * the rest fall back to their defaults when missing, so new fields need a default to keep older
 * payloads readable. speedRange is read as two items, min then max (0.5 to 2.0 by default), and
 * the eqMinDb/eqMaxDb and balanceMin/balanceMax defaults of 0 describe empty ranges.
 */
@Serializable
internal data class SettingsDto(
    val playback: PlaybackPrefs,
    val app: AppPrefs,
    val roots: List<RootDto>,
    val syncFolder: String?,
    val syncBand: StatusBand,
    val syncing: Boolean,
    val scanning: Boolean,
    val keySet: Boolean = false,
    val keyStore: Boolean = false,
    val keyHint: String = "desktop_key_hint",
    val pageFolders: Boolean = false,
    val pageLogin: Boolean = false,
    val pageLoginMin: Int = NetworkLogin.MIN_LENGTH,
    val coverPass: PassDto = PassDto(),
    val descriptionPass: PassDto = PassDto(),
    val ratingPass: PassDto = PassDto(),
    val deviceName: String,
    val version: String,
    val language: String,
    val askSettings: Boolean = false,
    // What's-new release notes.
    val releases: List<ReleaseDto> = emptyList(),
    val choices: Map<String, List<ChoiceDto>> = emptyMap(),
    // ── Card grid column bounds, if any.
    val cardColumnsRange: List<Int>? = null,
    // ── Playback value sets: the speed control's min and max, the dark-theme
    // setting, and the skip steps.
    val speedRange: List<Float> = listOf(DesktopLimits.MIN_SPEED, DesktopLimits.MAX_SPEED),
    val darkWhen: String = "",
    val skipSteps: List<SkipStepDto> = emptyList(),
    // ── Equalizer band labels and gain range.
    val eqBands: List<String> = emptyList(),
    val eqMinDb: Int = 0,
    val eqMaxDb: Int = 0,
    val nightLengths: List<Int> = emptyList(),
    // ── Equalizer state. [equalizerShown] is the shown curve name and
    // [equalizerGains] the current bar gains; [equalizerEditable] tells whether
    // the curve can be edited.
    val equalizerShown: String = "flat",
    val equalizerGains: List<Int> = emptyList(),
    val equalizerEditable: Boolean = false,
    // ── [copyWarns] marks the copy message as a warning. [savedCurves] lists the
    // saved equalizer curves. [balance*] are the balance slider's min/max/step plus
    // its pre-rendered value texts.
    val copyWarns: Boolean = false,
    val savedCurves: List<String> = emptyList(),
    val balanceMin: Int = 0,
    val balanceMax: Int = 0,
    val balanceStep: Int = 1,
    val balanceTexts: List<String> = emptyList(),
    // ── Daily/weekly listening-goal steps.
    val dailyGoalSteps: List<GoalStepDto> = emptyList(),
    val weeklyGoalSteps: List<GoalStepDto> = emptyList(),
)
