package galvinix.desktop

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

/**
 * The Windows credential store, spoken to directly through advapi32: one generic credential under
 * [target], in LOCAL_MACHINE persistence, written and read as a single UTF-8 blob. No sub-process.
 */
class WindowsCredentialStore(val target: String) : SecretStore {
    override val available = true

    override fun get(): String? {
        val out = PointerByReference()
        // Any failure, including no credential under target, reads as no secret; out was never
        // filled, so there is nothing to free.
        if (!lib.CredReadW(WString(target), GENERIC, 0, out)) return null
        return try {
            val cred = Credential(out.value)
            // Copies the native fields into this object; the blob is copied out below before
            // CredFree releases it.
            cred.read()
            val blob = cred.credentialBlob ?: return null
            SecretStore.clean(blob.getByteArray(0, cred.credentialBlobSize).toString(Charsets.UTF_8))
        } finally {
            lib.CredFree(out.value)
        }
    }

    override fun set(value: String?) {
        val clean = SecretStore.clean(value)
        if (clean == null) {
            // Forgetting is idempotent: "already gone" is the state asked for, not an error.
            if (!lib.CredDeleteW(WString(target), GENERIC, 0) && Native.getLastError() != NOT_FOUND)
                throw IllegalStateException("the key store refused (${Native.getLastError()})")
            return
        }
        val bytes = clean.toByteArray(Charsets.UTF_8)
        // Native memory, because the credential carries only a pointer to the blob.
        val blob = Memory(bytes.size.toLong())
        blob.write(0, bytes, 0, bytes.size)
        val cred = Credential().apply {
            type = GENERIC
            targetName = WString(target)
            credentialBlobSize = bytes.size
            credentialBlob = blob
            persist = LOCAL_MACHINE
            userName = WString("galvinix")
        }
        try {
            if (!lib.CredWriteW(cred, 0))
                throw IllegalStateException("the key store refused (${Native.getLastError()})")
        } finally {
            // Wipe the native copy of the key once it has been handed over.
            blob.clear()
        }
    }

    private interface Advapi : StdCallLibrary {
        fun CredReadW(targetName: WString, type: Int, flags: Int, cred: PointerByReference): Boolean
        fun CredWriteW(cred: Credential, flags: Int): Boolean
        fun CredDeleteW(targetName: WString, type: Int, flags: Int): Boolean
        fun CredFree(buffer: Pointer)
    }

    /**
     * The field order must match the native CREDENTIALW layout, with its FILETIME split into two
     * 32-bit ints.
     */
    @Structure.FieldOrder("flags", "type", "targetName", "comment", "lastWrittenLow", "lastWrittenHigh",
        "credentialBlobSize", "credentialBlob", "persist", "attributeCount", "attributes", "targetAlias", "userName")
    class Credential : Structure {
        @JvmField var flags = 0
        @JvmField var type = 0
        @JvmField var targetName: WString? = null
        @JvmField var comment: WString? = null
        @JvmField var lastWrittenLow = 0
        @JvmField var lastWrittenHigh = 0
        @JvmField var credentialBlobSize = 0
        @JvmField var credentialBlob: Pointer? = null
        @JvmField var persist = 0
        @JvmField var attributeCount = 0
        @JvmField var attributes: Pointer? = null
        @JvmField var targetAlias: WString? = null
        @JvmField var userName: WString? = null

        constructor() : super()
        /**
         * Maps memory that Windows already filled, as returned by CredReadW.
         */
        constructor(p: Pointer) : super(p)
    }

    private companion object {
        // Values from wincred.h (CRED_TYPE_GENERIC, CRED_PERSIST_LOCAL_MACHINE) and winerror.h (ERROR_NOT_FOUND).
        const val GENERIC = 1
        const val LOCAL_MACHINE = 2
        const val NOT_FOUND = 1168

        // Loaded only on first use: advapi32 exists only on Windows.
        val lib: Advapi by lazy { Native.load("advapi32", Advapi::class.java) }
    }
}
