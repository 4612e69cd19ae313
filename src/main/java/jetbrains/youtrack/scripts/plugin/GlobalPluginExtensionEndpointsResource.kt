/*
 * Serves plugin HTTP endpoints at "extensionEndpoints" in global scope. It rejects anonymous
 * callers and then resolves the handler across all loaded handlers without a project. It passes
 * the handler a context that holds an OK response builder, and returns whatever that builder holds
 * after the handler has run.
 */
package jetbrains.youtrack.scripts.plugin

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.ClientErrorException
import javax.ws.rs.Path
import javax.ws.rs.core.Response

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.scripts.http.HttpInvocationContext
import jetbrains.youtrack.scripts.http.HttpPluginInvocationScope
import org.springframework.stereotype.Component

@Component
@Path("extensionEndpoints")
@RestInternal
class GlobalPluginExtensionEndpointsResource : Resource<Entity>, ExtensionEndpointsResource {
    override val scope: HttpPluginInvocationScope = HttpPluginInvocationScope.GLOBAL

    override fun handleRequest(request: HttpServletRequest,
                               packageName: String,
                               ruleName: String,
                               suffix: String?,
                               method: String): Response {
        // Anonymous requests get 401 before any handler lookup happens.
        if (loggedInUserOrNull == null) {
            throw ClientErrorException(Response.Status.UNAUTHORIZED)
        }
        // Starts as 200 OK, and the handler can change it through the context.
        val responseBuilder = Response.ok()
        // Passes no project, so the lookup searches every loaded handler.
        val handler = this.findHttpInvocationHandlers(packageName, ruleName, suffix, request.method)
        // A missing suffix becomes an empty path for the handler.
        val ctx = HttpInvocationContext(scope, handler, request, responseBuilder, null, null).apply { this.path = suffix ?: "" }
        handler.handle(ctx)
        // Built only after handle returns, so the response includes the handler's changes.
        return responseBuilder.build()
    }
}
