package galvinix.desktop

/**
 * The fallback that keeps nothing: no secret is ever stored, and
 * setting a non-empty one fails.
 */
object NoSecrets : SecretStore {
    override val available = false
    override fun get(): String? = null
    override fun set(value: String?) {
        // Clearing passes; any value SecretStore.clean keeps throws IllegalStateException.
        check(SecretStore.clean(value) == null) {
            "this system has no protected store"
        }
    }
}
