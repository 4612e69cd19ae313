/*
 * Serves script-defined HTTP endpoints that are bound to a single user. JAX-RS routes GET, POST,
 * PUT and DELETE under {packageName}/{ruleName}/{suffix} to the handleX overrides, which defer to
 * the inherited ExtensionEndpointsResource implementation. handleRequest looks up the handler
 * without any project, puts the user entity into an HttpInvocationContext with a null project, and
 * runs the handler. The handler can shape the response through the shared 200 OK builder, which is
 * built only after handle returns.
 */
package jetbrains.youtrack.scripts.plugin

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.scripts.http.HttpInvocationContext
import jetbrains.youtrack.scripts.http.HttpPluginInvocationScope

open class UserExtensionEndpointsResource(val item: User) : ExtensionEndpointsResource {
    override val scope: HttpPluginInvocationScope
        get() = HttpPluginInvocationScope.USER

    override fun handleRequest(request: HttpServletRequest, packageName: String, ruleName: String, suffix: String?, method: String): Response {
        val responseBuilder = Response.ok()

        val xdUser = item.xdEntity

        val methodName = request.getMethod()
        // Unlike the issue and project variants, this lookup receives no project argument.
        val handler = findHttpInvocationHandlers(packageName, ruleName, suffix, methodName)
        val scope = scope
        // The project slot is null, so a handler in USER scope gets only the user entity.
        HttpInvocationContext(scope, handler, request, responseBuilder, xdUser, null).also {
            // A null suffix becomes an empty path, so the handler always gets a non-null string.
            it.path = suffix ?: ""
        }.let {
            handler.handle(it)
        }

        // The status starts as 200 OK unless the handler changed the builder.
        return responseBuilder.build()
    }

    /**
     * The {suffix:.*} pattern takes the rest of the URL, slashes included. For example,
     * pkg/rule/a/b gives packageName pkg, ruleName rule and suffix a/b.
     */
    @GET
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    override fun handleGet(@Context request: HttpServletRequest, @PathParam("packageName") packageName: String, @PathParam("ruleName") ruleName: String, @PathParam("suffix") suffix: String?): Response {
        return super.handleGet(request, packageName, ruleName, suffix)
    }

    @POST
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    override fun handlePost(@Context request: HttpServletRequest, @PathParam("packageName") packageName: String, @PathParam("ruleName") ruleName: String, @PathParam("suffix") suffix: String?): Response {
        return super.handlePost(request, packageName, ruleName, suffix)
    }

    @PUT
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    override fun handlePut(@Context request: HttpServletRequest, @PathParam("packageName") packageName: String, @PathParam("ruleName") ruleName: String, @PathParam("suffix") suffix: String?): Response {
        return super.handlePut(request, packageName, ruleName, suffix)
    }

    @DELETE
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    override fun handleDelete(@Context request: HttpServletRequest, @PathParam("packageName") packageName: String, @PathParam("ruleName") ruleName: String, @PathParam("suffix") suffix: String?): Response {
        return super.handleDelete(request, packageName, ruleName, suffix)
    }
}
