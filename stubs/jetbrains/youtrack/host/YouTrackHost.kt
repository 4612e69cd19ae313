// The start: stands in for the host server that loads this module, and does the host's part and no more —
// settings from system properties, the in-memory store with the entity model, the module's Spring context with the
// host's beans, the application states in order, the users root and guest, and the REST API on 127.0.0.1 (Jersey).
package jetbrains.youtrack.host

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.ExtendableEntitiesXdModelPlugin
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdModelPlugin
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.filter
import mu.KLogging
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.servlet.ServletContainer
import java.net.InetSocketAddress
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.net.URI
import java.util.Base64
import javax.ws.rs.Path
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.gaprest.GapFeature
import jetbrains.youtrack.gaprest.filters.CustomAuth
import jetbrains.youtrack.gaprest.filters.CustomAuthResource
import jetbrains.youtrack.spring.controller.BaseApplication
import javax.servlet.http.HttpServletRequest

class YouTrackHost(val port: Int) : AutoCloseable {
    companion object : KLogging() {
        /** The HTTP port on 127.0.0.1 (0: any free port). */
        const val PORT_PROPERTY = "jetbrains.youtrack.port"

        @JvmStatic
        fun main(args: Array<String>) {
            val host = YouTrackHost(Integer.getInteger(PORT_PROPERTY, 8080)).start()
            Runtime.getRuntime().addShutdownHook(Thread { host.close() })
            println("YouTrack scripts module is ready on ${host.baseUri}")
        }
    }

    lateinit var store: TransientEntityStoreImpl
        private set
    lateinit var context: AnnotationConfigApplicationContext
        private set
    private var server: Server? = null

    val baseUri: URI get() = URI("http://127.0.0.1:${(server?.connectors?.firstOrNull() as? org.eclipse.jetty.server.ServerConnector)?.localPort ?: port}/api/")

    fun start(): YouTrackHost {
        store = TransientStoreContainer.store as TransientEntityStoreImpl
        XdModel.scanJavaClasspath("jetbrains")

        context = AnnotationConfigApplicationContext()
        ServiceLocator.applicationContext = context
        context.register(HostBeans::class.java)
        context.scan("jetbrains.youtrack.scripts")
        context.refresh()
        (listOf(ExtendableEntitiesXdModelPlugin()) + context.getBeansOfType(XdModelPlugin::class.java).values)
            .forEach { XdModel.registerPlugin(it) }

        store.transactional { XdUser.root; XdUser.guest }
        ApplicationState.values().filter { it != ApplicationState.APP_LIFECYCLE_STOP }
            .forEach { state -> store.transactional { applicationStateHolder.set(state, firstStart = true) } }
        store.transactional { loadedPluggableObjectsLocal.init() }

        server = Server(InetSocketAddress("127.0.0.1", port)).also { server ->
            server.handler = ServletContextHandler().also { it.addServlet(ServletHolder(ServletContainer(resourceConfig())), "/api/*") }
            server.start()
        }
        return this
    }

    private fun resourceConfig() = ResourceConfig().apply {
        register(MultiPartFeature::class.java)
        register(GapFeature(context))
        register(BasicAuthentication::class.java)
        register(CustomAuthentication::class.java)
        context.getBeansWithAnnotation(Path::class.java).values.forEach { register(it) }
        context.getBeansWithAnnotation(Provider::class.java).values
            .filter { it.javaClass.getAnnotation(Path::class.java) == null }.forEach { register(it) }
    }

    override fun close() {
        server?.stop()
        applicationStateHolder.set(ApplicationState.APP_LIFECYCLE_STOP)
        context.close()
    }
}

/**
 * Takes the caller of a request from its basic authorization (the sign-in stand-in checks no password; guest when none
 * is given), before the resources (and their sub-resource locators) are matched; the caller stays set while the
 * response is written. The REST framework has already opened the request's session. BaseApplication gives the request.
 */
@PreMatching
@Priority(Priorities.AUTHENTICATION)
class BasicAuthentication : ContainerRequestFilter {
    @Context
    private lateinit var servletRequest: HttpServletRequest

    override fun filter(request: ContainerRequestContext) {
        BaseApplication.setRequest(servletRequest)
        val login = request.getHeaderString("Authorization")
            ?.takeIf { it.startsWith("Basic ", ignoreCase = true) }
            ?.let { String(Base64.getDecoder().decode(it.substring(6).trim())).substringBefore(':') }
        val user = login?.let { name -> XdUser.filter { it.login eq name }.firstOrNull() }
        if (login != null && user == null) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("Unknown user $login").build())
            return
        }
        principalManager.setPrincipal(user ?: XdUser.guest)
    }
}

/** A resource method marked CustomAuth names its caller itself, once it is matched. */
@Priority(Priorities.AUTHENTICATION)
class CustomAuthentication : ContainerRequestFilter {
    @Context
    private lateinit var resourceInfo: ResourceInfo

    override fun filter(request: ContainerRequestContext) {
        val resource = resourceInfo.resourceClass?.let { ServiceLocator.applicationContext.getBeansOfType(it).values.firstOrNull() }
        if (resource is CustomAuthResource && resourceInfo.resourceMethod?.isAnnotationPresent(CustomAuth::class.java) == true) {
            principalManager.setPrincipal((resource as Resource<*>).resolveUser(request))
        }
    }
}
