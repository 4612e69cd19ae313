/*
 * Spring service exposing a DNS resolver that resolves a host the usual way, then asks an optional
 * filter bean whether the resulting addresses may be contacted, throwing instead of returning them
 * if not.
 */
package jetbrains.youtrack.scripts.connection

import java.net.InetAddress

import jetbrains.youtrack.api.workflow.ScriptingOutboundConnectionFilter

import org.apache.http.impl.conn.SystemDefaultDnsResolver
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("scriptingOutboundConnectionSettings")
class ScriptingOutboundConnectionSettings {

  /**
   * With no filter bean present, every resolved host is allowed.
   */
  @Autowired(required = false)
  private var filter: ScriptingOutboundConnectionFilter? = null

  val dnsResolver: SystemDefaultDnsResolver = object : SystemDefaultDnsResolver() {
    override fun resolve(host: String?): Array<InetAddress> {
      val addresses = super.resolve(host)
      filter?.let {
        if (!it.isConnectionAllowed(addresses)) {
          throw ConnectionToRemoteHostNotAllowedException("Access to $host is not allowed")
        }
      }
      return addresses
    }
  }
}
