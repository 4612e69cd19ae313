/*
 * Builds the HTTP clients that workflow scripts use, wrapped in ClientWrapper. When the
 * disableHttp system property is true, the client is a stub that throws on any request. Otherwise
 * it is an Apache client with timeouts taken from the caller or configuration, an SSL context that
 * may carry a named stored key, and a DNS resolver that rejects addresses the outbound connection
 * manager forbids.
 */
package jetbrains.youtrack.scripts.sandbox

import java.net.InetAddress
import javax.net.ssl.SSLContext

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager

import org.apache.http.HttpHost
import org.apache.http.HttpRequest
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.conn.SystemDefaultDnsResolver
import org.apache.http.protocol.HttpContext

import kotlin.math.min

object ClientFactory {

    private const val TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.timeout"
    private const val MAX_TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.max_timeout"

    /**
     * Read once when the object initializes; true only if the JVM system property equals "true",
     * ignoring case.
     */
    val DISABLE_HTTP = java.lang.Boolean.getBoolean("jetbrains.youtrack.scripts.disableHttp")

    /**
     * Looked up on each access, with the bean name derived by lowercasing the first letter of the
     * class name: OutboundConnectionManager becomes outboundConnectionManager.
     */
    private val outboundConnectionManager: OutboundConnectionManager
        get() {
            val className = OutboundConnectionManager::class.java.simpleName
            val beanName = "${className.take(1).toLowerCase()}${className.drop(1)}"
            return ServiceLocator.getBean(beanName) as OutboundConnectionManager
        }

    @JvmStatic
    fun getHttpClient(keyName: String? = null, timeout: Int? = null): ClientWrapper {
        val client = if (DISABLE_HTTP) {
            object : CloseableHttpClient() {
                override fun doExecute(target: HttpHost?, request: HttpRequest?, context: HttpContext?): Nothing {
                    throw IllegalStateException("Workflow HTTP client is disabled")
                }

                override fun close() {
                }

                override fun getConnectionManager(): Nothing {
                    throw NotImplementedError()
                }

                override fun getParams(): Nothing {
                    throw NotImplementedError()
                }

            }
        } else {
            val builder = HttpClientBuilder.create()
            // Zero means no maximum; readConfig also returns it when the parameter is missing or
            // not an integer.
            val maxConnectionTimeOut = readConfig(MAX_TIMEOUT_PARAMETER, 0)
            // A configured maximum caps the requested timeout; a requested zero falls back to the maximum
            val connectionTimeOut: Int = if (timeout != null) {
                // For example, timeout 30000 with maximum 10000 gives 10000, timeout 0 with
                // maximum 10000 gives 10000, and with maximum 0 the timeout is used as given.
                if (maxConnectionTimeOut != 0) {
                    (if (timeout != 0) min(timeout, maxConnectionTimeOut) else maxConnectionTimeOut)
                } else timeout
            } else {
                // Without a requested timeout the configured default applies, 15000 when absent,
                // and the maximum is not applied to it.
                readConfig(TIMEOUT_PARAMETER, 15000)
            }
            val requestConfig = RequestConfig.custom().apply {
                setSocketTimeout(connectionTimeOut)
                setConnectionRequestTimeout(connectionTimeOut)
                setConnectTimeout(connectionTimeOut)
            }.build()

            builder.apply {
                setDefaultRequestConfig(requestConfig)
                // The key lookup runs inside a transaction; a null keyName, or a name with no
                // stored key, passes null to createSSLContext.
                setSSLContext(transactional {
                    val keyEntry = keyName?.run { XdKeyStorage.findKeyByNameOrNull(this) }
                    createSSLContext(keyEntry)
                } as SSLContext)
                setDnsResolver(object : SystemDefaultDnsResolver() {
                    override fun resolve(host: String?): Array<InetAddress> {
                        // The check runs on the resolved addresses rather than the host name, so
                        // the rule applies to whatever addresses the name maps to.
                        val addresses = super.resolve(host)
                        if (!outboundConnectionManager.isConnectionAllowed(addresses)) {
                            throw ConnectionToRemoteHostNotAllowedException("Access to $host is not allowed")
                        }
                        return addresses
                    }
                })
            }

            builder.build()
        }
        return ClientWrapper(client)
    }

    private fun readConfig(paramName: String, defaultVal: Int) = try {
        ConfigurationParameter.getParameter(paramName, defaultVal.toString()).toInt()
    } catch (t: Throwable) {
        defaultVal
    }
}
