/*
 * Holds a named set of script-defined HTTP endpoints and dispatches an incoming request to one of
 * them. Each call to handle puts the request context into the scripting context holder and takes a
 * refreshed copy of this object. It then picks the first endpoint descriptor whose method, scope
 * and path match, and runs that endpoint's action with the context. The holder is cleared
 * afterwards whether or not the call succeeded. The script runner is looked up by bean name each
 * time it is read.
 */
package jetbrains.youtrack.scripts.http

import javax.ws.rs.NotFoundException
import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.model.scriptingObjectRefresher
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.spring.runtime.ServiceLocator

class HttpInvocationHandlers(name: String, isGlobal: Boolean) : PluggableObject(name), RequirementsContainer {

    override val isGlobal: Boolean = isGlobal
    override var requirements: List<TypeRequirement> = mutableListOf()
    override val shortTypeName: String = "http-handler"
    override val relatedAppTag: XdAppTag
        get() = XdAppTag.HTTP

    val endpointDescriptors = mutableListOf<HttpHandlerEndpointDescriptor>()

    /**
     * Descriptors are tried in list order, so if two endpoints match the same request, only the
     * first one is ever used.
     */
    fun findEndpoint(path: String, method: String, scope: HttpPluginInvocationScope): HttpHandlerEndpointDescriptor? {
        return endpointDescriptors.firstOrNull { it.matches(path, method, scope) }
    }

    override val runner: HttpInvocationHandlersScriptRunner get() =
            ServiceLocator.getBean("httpInvocationHandlersScriptRunner") as HttpInvocationHandlersScriptRunner

    /**
     * Method and path must be exactly equal, case included. A GLOBAL endpoint accepts a request of
     * any scope. For example, a "GET" endpoint on path "x" with scope GLOBAL matches a "GET"
     * request for "x" with scope ISSUE.
     */
    fun HttpHandlerEndpointDescriptor.matches(path: String, method: String, scope: HttpPluginInvocationScope): Boolean {
        if (method != this.method) {
            return false
        }
        if (this.scope != HttpPluginInvocationScope.GLOBAL && this.scope != scope) {
            return false
        }

        return this.path == path
    }

    fun handle(ctx: HttpInvocationContext) {
        runInContext {
            withLogging {
                try {
                    // The context is set before the refresh and the action run, and removed in
                    // finally, so it is cleared even when no endpoint matches or the action
                    // throws.
                    scriptingContextHolder.set(ctx)

                    // The endpoint is looked up on the refreshed object rather than on this, so
                    // its descriptors are the ones that are used.
                    val handler = scriptingObjectRefresher.refresh(this)
                    logger.trace { "[$fqName] handle request ${ctx.servletRequest.requestURI} in context $ctx" }
                    logger.trace { "[$fqName] handler has ${handler.endpointDescriptors.size} actions defined " }
                    logger.trace { "[$fqName] trying to find action by path: '${ctx.path}' method: '${ctx.request.getMethod()}' scope: '${ctx.scope.name}'" }

                    val endpoint = handler.findEndpoint(ctx.path, ctx.request.getMethod(), ctx.scope)
                            ?: throw NotFoundException()
                    endpoint.action.action(ctx)
                } finally {
                    scriptingContextHolder.remove()
                }
                false
            }
        }
    }
}
