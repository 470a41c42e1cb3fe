/*
 * Serializable holder for a backup place, its rows and a problem message; place and problem may be
 * null.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class BackupListDto(val place: String?, val rows: List<BackupRowDto>, val problem: String?)
