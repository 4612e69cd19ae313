// Stand-in for the host server's filter of the outbound connections of scripts (an optional bean of the host).
package jetbrains.youtrack.api.workflow

import java.net.InetAddress

interface ScriptingOutboundConnectionFilter {
    fun isConnectionAllowed(addresses: Array<InetAddress>): Boolean
}
