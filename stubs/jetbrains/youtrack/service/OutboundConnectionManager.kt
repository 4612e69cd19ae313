// Stand-in for the host server's outbound connection policy (jetbrains.youtrack.service.OutboundConnectionManager, bean
// "outboundConnectionManager"): a connection is allowed unless one of the resolved addresses is denied. Loopback,
// link-local and site-local addresses are denied when the system property
// jetbrains.youtrack.outbound.denyLocalAddresses is true.
package jetbrains.youtrack.service

import java.net.InetAddress

open class OutboundConnectionManager {
    private val denyLocalAddresses: Boolean
        get() = System.getProperty("jetbrains.youtrack.outbound.denyLocalAddresses").toBoolean()

    open fun isConnectionAllowed(addresses: Array<InetAddress>): Boolean =
        !denyLocalAddresses || addresses.none { it.isLoopbackAddress || it.isLinkLocalAddress || it.isSiteLocalAddress || it.isAnyLocalAddress }
}

class ConnectionToRemoteHostNotAllowedException(message: String) : RuntimeException(message)
