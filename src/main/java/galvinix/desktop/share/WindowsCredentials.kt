/*
 * Keeps byte blobs in the Windows credential store as generic credentials named by a target,
 * calling advapi32 through JNA, which is loaded on first use. Read copies the blob out of the
 * structure Windows allocates, then frees it; write copies the bytes into native memory, stores
 * them and wipes that memory; delete accepts an absent target.
 */
package galvinix.desktop.share

import galvinix.desktop.WindowsCredentialStore

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

import kotlin.math.max

/**
 * The Windows credential store through advapi32.
 */
object WindowsCredentials : Credentials {

    private const val NOT_FOUND = 1168 // ERROR_NOT_FOUND
    private const val GENERIC = 1 // CRED_TYPE_GENERIC
    private const val LOCAL_MACHINE = 2 // CRED_PERSIST_LOCAL_MACHINE

    /** advapi32.dll.  */
    private interface Advapi : StdCallLibrary {
        fun CredWriteW(credential: WindowsCredentialStore.Credential, flags: Int): Boolean
        fun CredReadW(target: WString, type: Int, flags: Int, out: PointerByReference): Boolean
        fun CredDeleteW(target: WString, type: Int, flags: Int): Boolean
        fun CredFree(p: Pointer)
    }

    private val lib: Advapi by lazy { Native.load("advapi32", Advapi::class.java) }

    override fun read(target: String): ByteArray? {
        val out = PointerByReference()
        // Any failed read, not only a missing target, gives null. The pointer in out is set only
        // after success, so it is freed only past this check.
        if (!lib.CredReadW(WString(target), GENERIC, 0, out)) return null
        return try {
            val c = WindowsCredentialStore.Credential(out.value)
            c.read()
            // A credential without a blob gives null.
            c.credentialBlob?.getByteArray(0, c.credentialBlobSize)
        } finally {
            // Runs even when mapping or copying throws, so the native block is always released.
            lib.CredFree(out.value)
        }
    }

    override fun write(target: String, blob: ByteArray) {
        require(blob.size <= Credentials.MAX_BLOB) { "a credential holds at most 2560 bytes" }

        // JNA refuses a zero-size Memory, so an empty blob gets one byte while the stored size
        // stays 0.
        val buf = Memory(max(1, blob.size).toLong())
        buf.write(0, blob, 0, blob.size)
        val credential = WindowsCredentialStore.Credential().apply {
            type = GENERIC
            targetName = WString(target)
            credentialBlobSize = blob.size
            credentialBlob = buf
            persist = LOCAL_MACHINE
            userName = WString("galvinix")
        }
        try {
            if (!lib.CredWriteW(credential, 0)) {
                throw IllegalStateException("the key store refused (${Native.getLastError()})")
            }
        } finally {
            buf.clear() // the sealed key does not linger in a freed block
        }
    }

    override fun delete(target: String) {
        // Only ERROR_NOT_FOUND is tolerated, so deleting a missing target does nothing.
        if (!lib.CredDeleteW(WString(target), GENERIC, 0) &&
            Native.getLastError() != NOT_FOUND
        ) {
            throw IllegalStateException("the key store refused (${Native.getLastError()})")
        }
    }
}
