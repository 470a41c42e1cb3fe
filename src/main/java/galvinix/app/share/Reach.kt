package galvinix.app.share

import galvinix.app.library.Library
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Whether a library's sharer answers, as last checked. */
enum class Reach { CHECKING, REACHABLE, UNREACHABLE, NEEDS_CODE }

/** How this library's sharer answers, again on each change; this computer's own is always reachable. */
fun Library.reach(): Flow<Reach> = (this as? RemoteLibrary)?.reach ?: flowOf(Reach.REACHABLE)

/** How this library's sharer answered last. */
fun Library.reachNow(): Reach = (this as? RemoteLibrary)?.reach?.value ?: Reach.REACHABLE
