/*
 * Builds the HTTP clients that workflow scripts use for outbound requests. getHttpClient reads the
 * current scripting context. It returns either a client that refuses every request or one made by
 * buildHttpClient, in both cases wrapped in ClientWrapper. buildHttpClient combines a timeout from
 * the caller and from configuration, an SSL context from an optional stored key, and a DNS
 * resolver that checks the outbound connection manager before connecting.
 */
package jetbrains.youtrack.scripts.http

import java.net.InetAddress
import java.net.MalformedURLException

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.apache.http.HttpHost
import org.apache.http.HttpRequest
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.conn.SystemDefaultDnsResolver
import org.apache.http.protocol.HttpContext

object ClientFactory {
    /**
     * Default timeout in milliseconds, read from configuration when the caller passes none.
     */
    private const val TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.timeout"
    /**
     * Upper bound on caller timeouts; zero, the default, means no bound.
     */
    private const val MAX_TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.max_timeout"

    @PluginSandbox
    @JvmStatic
    @Throws(MalformedURLException::class)
    fun getHttpClient(keyName: String?, timeout: Int?): ClientWrapper {
        val currentScriptingCtx = scriptingContextHolder.get()
        // When HTTP is disabled for the script, every request fails
        val httpClient = if (currentScriptingCtx.isHttpDisabled) {
            object : CloseableHttpClient() {
                override fun doExecute(target: HttpHost?, request: HttpRequest?, context: HttpContext?): Nothing {
                    throw IllegalStateException("Workflow HTTP client is disabled")
                }

                override fun close() {}

                override fun getConnectionManager(): Nothing = TODO()

                override fun getParams(): Nothing = TODO()
            }
        } else {
            buildHttpClient(timeout, keyName)
        }
        return ClientWrapper(httpClient)
    }

    fun buildHttpClient(timeout: Int?, keyName: String?): CloseableHttpClient {
        val builder = HttpClientBuilder.create()
        val maxConnectionTimeOut = readConfig(MAX_TIMEOUT_PARAMETER, connectionTimeout = 0)
        // With a null timeout, the configured default is used (60000 unless set). With a max of
        // 30000, a timeout of 50000 becomes 30000, and so does 0. With a max of 0, the caller's
        // value is used as given.
        val connectionTimeOut = when {
            timeout == null -> readConfig(TIMEOUT_PARAMETER, connectionTimeout = 60000)
            maxConnectionTimeOut != 0 -> if (timeout != 0) timeout.coerceAtMost(maxConnectionTimeOut) else maxConnectionTimeOut
            else -> timeout
        }
        // One value bounds connecting, waiting for a pooled connection and waiting for data.
        val requestConfig = RequestConfig.custom()
                .setSocketTimeout(connectionTimeOut)
                .setConnectionRequestTimeout(connectionTimeOut)
                .setConnectTimeout(connectionTimeOut)
                .build()
        builder.apply {
            useSystemProperties()
            setDefaultRequestConfig(requestConfig)
            // The key lookup runs inside a transaction. A null key name or an unknown key passes
            // null to createSSLContext.
            setSSLContext(transactional {
                val entry = keyName?.let {
                    XdKeyStorage.findKeyByNameOrNull(it)
                }
                createSSLContext(entry)
            })
            // Rejects hosts whose resolved addresses the outbound connection policy doesn't allow
            setDnsResolver(object : SystemDefaultDnsResolver() {
                override fun resolve(host: String?): Array<InetAddress> {
                    // The policy is checked against the addresses the host name actually resolves
                    // to, before any connection is opened.
                    val addresses = super.resolve(host)
                    if (!outboundConnectionManager.isConnectionAllowed(addresses)) {
                        throw ConnectionToRemoteHostNotAllowedException("Access to $host is not allowed")
                    }
                    return addresses
                }
            })
        }
        return builder.build()
    }

    /**
     * Any failure to read or parse the parameter, such as a non-numeric value, falls back to the
     * given default.
     */
    private fun readConfig(paramName: String, connectionTimeout: Int): Int {
        return try {
            ConfigurationParameter.getParameter(paramName, connectionTimeout.toString()).toInt()
        } catch (t: Throwable) {
            connectionTimeout
        }
    }

    // Looked up from Spring by its bean name
    val outboundConnectionManager: OutboundConnectionManager
        get() {
            // The bean name is the simple class name with its first letter lowercased.
            val name = OutboundConnectionManager::class.java.simpleName
            val beanName = "${name.take(1).lowercase()}${name.drop(1)}"
            return ServiceLocator.getBean(beanName) as OutboundConnectionManager
        }
}
