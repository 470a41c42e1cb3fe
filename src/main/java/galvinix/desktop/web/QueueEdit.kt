package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * An edit to the queue: [keys] lists the queue entries; [putBack] is optional
 * and defaults to null.
 */
@Serializable
data class QueueEdit(val keys: List<String>, val putBack: String? = null)
