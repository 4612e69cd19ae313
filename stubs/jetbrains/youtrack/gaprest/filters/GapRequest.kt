// Stand-in for the host REST framework's (gaprest) request filters: the query parameters of the request being served
// (gapRequest), and the store session each request runs in (opened before the resource is called, flushed after it,
// or dropped when it failed; closed after the response body is written).
package jetbrains.youtrack.gaprest.filters

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.gaprest.transientEntityStore
import org.glassfish.jersey.server.monitoring.ApplicationEvent
import org.glassfish.jersey.server.monitoring.ApplicationEventListener
import org.glassfish.jersey.server.monitoring.RequestEvent
import org.glassfish.jersey.server.monitoring.RequestEventListener

/** The query of the request being served. */
class GapRequest(private val parameters: MultivaluedMap<String, String>, val queryString: String?) {
    fun getParameterValues(name: String): Array<String>? = parameters[name]?.toTypedArray()

    fun getParameter(name: String): String? = parameters.getFirst(name)
}

private val currentRequest = ThreadLocal<GapRequest?>()
private val currentSession = ThreadLocal<TransientStoreSession?>()

/** The request being served by this thread, or null. */
val gapRequest: GapRequest? get() = currentRequest.get()

@JvmName("currentGapRequest")
fun getGapRequest(): GapRequest? = currentRequest.get()

/** Marks a resource method whose caller the resource itself resolves (Resource.resolveUser), e.g. as guest. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomAuth

/** A resource with methods marked CustomAuth. */
interface CustomAuthResource

/** Opens the request's store session and remembers its query; runs before authentication, which may read users. */
@PreMatching
@Priority(Priorities.AUTHENTICATION - 100)
class GapRequestFilter : ContainerRequestFilter {
    override fun filter(requestContext: ContainerRequestContext) {
        endRequest()
        val uri = requestContext.uriInfo
        currentRequest.set(GapRequest(uri.queryParameters, uri.requestUri.query))
        currentSession.set(transientEntityStore.beginSession())
    }
}

/** Flushes the changes of a request that succeeded, drops those of one that failed. */
class GapResponseFilter : ContainerResponseFilter {
    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        val session = currentSession.get()
        if (session != null && session.isOpened) {
            if (responseContext.status >= 400) session.revert() else session.flush()
        }
        if (!responseContext.hasEntity()) endRequest()
    }
}

/** Ends the request once its body is written (the body reads the entities in the request's session). */
class GapWriterInterceptor : WriterInterceptor {
    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            endRequest()
        }
    }
}

/** Ends what a request left open, whatever way it finished. */
class GapRequestEvents : ApplicationEventListener {
    override fun onEvent(event: ApplicationEvent) {}

    override fun onRequest(requestEvent: RequestEvent): RequestEventListener = RequestEventListener { event ->
        if (event.type == RequestEvent.Type.FINISHED) endRequest()
    }
}

private fun endRequest() {
    currentSession.get()?.let { if (it.isOpened) it.abort() }
    currentSession.remove()
    currentRequest.remove()
}
