/*
 * Value type pairing a key with a root name; equality compares both fields.
 */
package galvinix.desktop

data class ScanError(val key: String, val rootName: String)
