package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys, so renaming one changes what clients receive. Under default
 * Json settings, decoding fails with a missing-field error when a property without a default is
 * absent, and that includes nullable ones such as bookKey, cover, sleepRemaining and error.
 * Properties with defaults may be left out of the input and take their default. A new property
 * therefore needs a default, or older payloads stop decoding. The zero defaults for the speed,
 * boost, gain and balance ranges mean no range was supplied, and balanceStep defaults to 1.
 */
@Serializable
data class PlayerDto(
    val bookKey: String?,
    val title: String,
    val authors: String,
    val cover: String?,
    val chapterTitle: String,
    // Current chapter of the active playback source.
    val chapterIndex: Int,
    val chapterCount: Int,
    // Localized chapter-of line, e.g. "Chapter #3 of 8".
    val chapterOf: String,
    val positionMs: Long,
    val durationMs: Long,
    val chapterPositionMs: Long,
    val chapterDurationMs: Long,
    val position: String,
    val remaining: String,
    val bookPosition: String,
    // Footer status line when there are no chapters; empty otherwise.
    val playLabel: String = "",
    val isPlaying: Boolean,
    val speed: Float,
    val speedText: String,
    val boostDb: Int,
    val boostText: String,
    val sleepRemaining: String?,
    val error: String?,
    // One-shot transient notice, shown as a toast.
    val notice: String? = null,
    val skipBackSec: Int,
    val skipForwardSec: Int,
    val skip2: Boolean,
    val skip2BackSec: Int,
    val skip2ForwardSec: Int,
    // Whether the skip-silence button is enabled.
    val skipSilenceAvailable: Boolean = false,
    // Localized transport-column labels.
    val skipBackLabel: String = "",
    val skipForwardLabel: String = "",
    val skip2BackText: String = "",
    val skip2ForwardText: String = "",
    val sleepMinutes: List<Int> = emptyList(),
    val sleepActive: Boolean = false,
    val nightOn: Boolean = false,
    val nightWaiting: String? = null,
    // Full range of the speed slider.
    val minSpeed: Float = 0f,
    val maxSpeed: Float = 0f,
    val maxBoostDb: Int = 0,
    // Chapter-relative position the current file starts at.
    val chapterStartMs: Long = 0,
    // Current equalizer as a stable key.
    val equalizer: String = "flat",
    // Live preset name shown under the equalizer-mode button.
    val equalizerChoice: String? = null,
    // Localized equalizer summary line.
    val equalizerText: String = "",
    val equalizerChoices: List<ChoiceDto> = emptyList(),
    val equalizerSelected: String = "",
    // Whether the embedded custom curve editor is visible.
    val showCustomBands: Boolean = false,
    // The active preset's per-band gains.
    val customGains: List<Int> = emptyList(),
    // Frequency band labels and gain range for the custom-curve dialog.
    val eqBands: List<String> = emptyList(),
    val eqMinDb: Int = 0,
    val eqMaxDb: Int = 0,
    // Current per-band gains for the open dialog's sliders, the
    // copy-warning flag, and the saved curve names.
    val eqGains: List<Int> = emptyList(),
    val copyWarns: Boolean = false,
    val savedCurves: List<String> = emptyList(),
    val customName: String = "",
    val balance: Int = 0,
    val balanceText: String = "",
    // The localized balance label per balance step.
    val balanceTexts: List<String> = emptyList(),
    val balanceMin: Int = 0,
    val balanceMax: Int = 0,
    val balanceStep: Int = 1,
    val volumePercent: Int = 100,
    val volumeText: String = "",
    // Keyboard hints for the player shortcuts.
    val keys: List<String> = emptyList(),
    // State generation; clients re-fetch this DTO only when it changes.
    val seq: Long = 0,
    // Up-next countdown info, if any.
    val upNext: UpNextDto? = null,
    // Set when no player exists yet.
    val noPlayer: String? = null,
)
