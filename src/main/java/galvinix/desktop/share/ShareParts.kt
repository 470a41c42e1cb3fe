/*
 * Gathers what the desktop sharing code is built from: a network, factories for keep-awake and
 * secret stores, a port range, an output sink, and optional tunnel and mDNS hooks. forSystem wires
 * the desktop implementations. local pins everything to loopback with silent output and no awake
 * handling.
 */
package galvinix.desktop.share

import galvinix.app.share.ShareAwake
import galvinix.app.share.ShareNetwork
import galvinix.app.share.SharingEngine
import galvinix.desktop.DataDir
import java.net.InetAddress

class ShareParts(
    val network: ShareNetwork,
    val awake: (log: (String) -> Unit) -> ShareAwake,
    val secrets: (DataDir) -> ShareSecrets,
    val ports: IntRange,
    val echo: (String) -> Unit,
    val tunnel: () -> Boolean = { false },
    val retryMs: Long = 10_000L,
    val mdns: MdnsOpener? = null,
) {
    companion object {
        fun forSystem(dirs: DataDir): ShareParts {
            // Kept in a local so that the tunnel check reads the same instance that is passed as
            // network.
            val network = DesktopShareNetwork()
            return ShareParts(
                network = network,
                awake = { log -> DesktopShareAwake.forSystem(log = log) },
                secrets = { ShareSecrets.forSystem(dirs) },
                ports = SharingEngine.PORTS,
                echo = ::println,
                tunnel = { network.current()?.tunnel ?: false },
                mdns = JmdnsOpener,
            )
        }

        /**
         * The port range holds only 0. tunnel, retryMs and mdns keep their defaults: false, 10 000
         * ms and no opener.
         */
        fun local(): ShareParts {
            return ShareParts(
                network = Loopback,
                awake = { ShareAwake.None },
                secrets = { d -> FileShareSecrets(d.shareSecrets) },
                ports = 0..0,
                echo = {},
            )
        }
    }

    // Fixed 127.0.0.1 network that never reports changes.
    private object Loopback : ShareNetwork {
        override fun address(): InetAddress =
            InetAddress.getByAddress("127.0.0.1", byteArrayOf(127, 0, 0, 1))

        /**
         * The callback is dropped, so onChange never fires and closing does nothing.
         */
        override fun watch(onChange: () -> Unit): AutoCloseable = AutoCloseable {}
    }
}
