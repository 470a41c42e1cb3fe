package galvinix.desktop

import galvinix.app.backup.BackupRunner
import galvinix.app.backup.LoadChoice
import galvinix.app.backup.LoadResult
import galvinix.app.backup.LoadSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The request handlers' control state for one backup load.
 *
 * The shell offers at most one load's result: a second load is [Busy] until undo empties the
 * state or [close] releases it.
 */
internal class BackupLoads(
    private val runner: BackupRunner,
    private val jobs: Jobs,
) {
    /** Undo's one suspension point, replaceable; the default is [Jobs.undoLoad]. */
    @Volatile internal var undoStep: suspend () -> Unit = { jobs.undoLoad() }

    /** Where the one load stands; null while idle. */
    private enum class Step { LOADING, OFFERED, UNDOING }

    /**
     * Guarded by this object's lock. Only setStep writes it.
     */
    private var step: Step? = null
    private val _offers = MutableStateFlow(false)
    /**
     * Records a close that arrived while loading or undoing; the running step acts on it.
     */
    private var gone = false

    /** The offered-result signal the shell sets the page's flag from. */
    val offers: StateFlow<Boolean> = _offers.asStateFlow()

    /** Every state change goes through the one writer so the flag can never drift from the step. */
    private fun setStep(value: Step?) {
        step = value
        // Stays true through UNDOING, so the page keeps its offer while Undo runs.
        _offers.value = value == Step.OFFERED || value == Step.UNDOING
    }

    /** Thrown by [undo] when no load's result is offered. */
    class NothingToUndo : IllegalStateException("no load is offered for undoing")

    /** Thrown while a load or its Undo runs, or while a load's result is offered. */
    class Busy : IllegalStateException("a load or its Undo runs, or a load's result is offered")

    /** True while a load's result - or the undo of one - is offered. */
    val offered: Boolean get() = synchronized(this) { step == Step.OFFERED || step == Step.UNDOING }

    /** True mid-Undo. */
    val undoing: Boolean get() = synchronized(this) { step == Step.UNDOING }

    /** Run one backup load; a loaded result stays offered until [undo] or [close]. */
    suspend fun load(src: LoadSource, choice: LoadChoice): LoadResult {
        synchronized(this) {
            // An offered result also blocks a new load; undo or close must empty the state first.
            if (step != null) throw Busy()
            setStep(Step.LOADING)
            // Clears a close flag left over from an earlier step.
            gone = false
        }
        // Still null in finally means loadBackup threw.
        var result: LoadResult? = null
        try {
            result = jobs.loadBackup(src, choice)
            return result
        } finally {
            synchronized(this) {
                // A Loaded result kept while not closed becomes OFFERED. A Loaded result closed
                // meanwhile, or a throw, idles and closes the runner. Any other result idles
                // without closing it.
                val loaded = result is LoadResult.Loaded
                if (loaded && !gone) setStep(Step.OFFERED)
                else {
                    setStep(null)
                    // A loaded result closed meanwhile, or a load that threw, releases the runner.
                    if (loaded || result == null) runner.close()
                }
                gone = false
            }
        }
    }

    /**
     * Undo the offered load. On success the state empties; when it throws, the result is offered
     * again, or released if a close was taken meanwhile.
     */
    suspend fun undo() {
        synchronized(this) {
            if (step == null) throw NothingToUndo()
            // LOADING or UNDOING.
            if (step != Step.OFFERED) throw Busy()
            setStep(Step.UNDOING)
            gone = false
        }
        try {
            undoStep()
        } catch (t: Throwable) {
            synchronized(this) {
                // A close taken mid-Undo only noted itself; its release happens here.
                if (gone) { setStep(null); gone = false; runner.close() } else setStep(Step.OFFERED)
            }
            throw t
        }
        // On success, any close noted mid-Undo is cleared without runner.close.
        synchronized(this) { setStep(null); gone = false }
    }

    /**
     * Release an offered result at once. Mid-[Step.LOADING] or mid-[Step.UNDOING] it only notes
     * the close for that step to act on when it ends.
     */
    fun close() {
        synchronized(this) {
            when (step) {
                // Idle close does nothing, so repeated closes and pageGone are harmless.
                null -> Unit
                Step.LOADING, Step.UNDOING -> gone = true
                Step.OFFERED -> { setStep(null); runner.close() }
            }
        }
    }

    /** A page's dispose; the same as [close]. */
    fun pageGone() = close()
}
