/*
 * Sends GET, POST, PUT and DELETE requests under "{packageName}/{ruleName}/{suffix}" to a
 * handleRequest that each implementer supplies, and provides helpers to find the matching HTTP
 * invocation handler. A lookup matches the handler by the fqName "packageName/ruleName", then
 * matches the endpoint by path, HTTP method and the implementer's scope. It then checks the
 * endpoint's permissions, and finally checks that the handler's plugin entry is activated and
 * visible. A missing handler, a missing endpoint or an inactive entry raises NotFoundException,
 * and denied permissions raise ForbiddenException.
 */
package jetbrains.youtrack.scripts.plugin

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.scripts.extensions.key
import jetbrains.youtrack.scripts.http.HttpHandlerEndpointDescriptor
import jetbrains.youtrack.scripts.http.HttpInvocationHandlers
import jetbrains.youtrack.scripts.http.HttpPluginInvocationScope
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.activatedGlobally
import jetbrains.youtrack.scripts.persistent.activatedInProject
import jetbrains.youtrack.scripts.persistent.attachedHttpInvocationHandlers
import jetbrains.youtrack.scripts.persistent.isUserPermitted
import jetbrains.youtrack.scripts.persistent.isVisibleGloballyFor
import jetbrains.youtrack.scripts.persistent.isVisibleInProjectFor

interface ExtensionEndpointsResource {

    /**
     * Passed to findEndpoint, so which endpoints a handler exposes depends on the implementing
     * resource.
     */
    val scope: HttpPluginInvocationScope

    @GET
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    fun handleGet(@Context request: HttpServletRequest,
                  @PathParam("packageName") packageName: String,
                  @PathParam("ruleName") ruleName: String,
                  @PathParam("suffix") suffix: String?): Response {
        return handleRequest(request, packageName, ruleName, suffix, "GET")
    }

    @POST
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    fun handlePost(@Context request: HttpServletRequest,
                   @PathParam("packageName") packageName: String,
                   @PathParam("ruleName") ruleName: String,
                   @PathParam("suffix") suffix: String?): Response {
        return handleRequest(request, packageName, ruleName, suffix, "POST")
    }

    @PUT
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    fun handlePut(@Context request: HttpServletRequest,
                  @PathParam("packageName") packageName: String,
                  @PathParam("ruleName") ruleName: String,
                  @PathParam("suffix") suffix: String?): Response {
        return handleRequest(request, packageName, ruleName, suffix, "PUT")
    }

    @DELETE
    @Path("{packageName}/{ruleName}/{suffix:.*}")
    fun handleDelete(@Context request: HttpServletRequest,
                     @PathParam("packageName") packageName: String,
                     @PathParam("ruleName") ruleName: String,
                     @PathParam("suffix") suffix: String?): Response {
        return handleRequest(request, packageName, ruleName, suffix, "DELETE")
    }

    /**
     * Each of the four verb methods ends up here, with the verb passed as a plain string such as
     * "GET".
     */
    fun handleRequest(
            request: HttpServletRequest,
            packageName: String,
            ruleName: String,
            suffix: String?,
            method: String): Response

    fun Iterable<HttpInvocationHandlers>.findByRuleName(packageName: String,
                                                         ruleName: String): HttpInvocationHandlers? {
        // Example: packageName "acme" and ruleName "tools" match a handler whose fqName is
        // "acme/tools". If several handlers match, the first one in iteration order wins.
        return firstOrNull { it.fqName == packageName + "/" + ruleName }
    }

    /**
     * Finds a handler among those attached to this project and checks it against the project's
     * activation and visibility settings. It matches no endpoint and checks no endpoint
     * permissions.
     */
    fun XdProject.findHttpInvocationHandler(packageName: String,
                                            ruleName: String,
                                            suffix: String?): HttpInvocationHandlers {
        val handler = attachedHttpInvocationHandlers.findByRuleName(packageName, ruleName)
                ?: throw NotFoundException("HTTP handler not found for path $packageName/$ruleName/$suffix")

        checkActiveAndVisible(handler.xdPluginEntry, this)

        return handler
    }

    fun findHttpInvocationHandlers(packageName: String,
                                   ruleName: String,
                                   path: String?,
                                   method: String,
                                   project: XdProject? = null): HttpInvocationHandlers {
        // With a project, only handlers attached to that project are searched.
        val handlersToSearch = if (project != null) {
            project.attachedHttpInvocationHandlers
        } else {
            // without a project, search all loaded HTTP handlers
            loadedPluggableObjectsLocal
                    .scriptingObjects.values
                    .map { it.pluggableObject }
                    .filter { HttpInvocationHandlers::class.java.isAssignableFrom(it.javaClass) }
                    .map { it as HttpInvocationHandlers }
        }

        // Built lazily, so the string is created only when a 404 is thrown.
        val errorMsg by lazy {
            "HTTP handler not found by path $packageName/$ruleName" + if (path != null) "/$path" else ""
        }
        val handler = handlersToSearch.findByRuleName(packageName, ruleName) ?: throw NotFoundException(errorMsg)

        // A null path becomes "", so a request that stops after the rule name can still match an
        // endpoint.
        val endpoint = handler.findEndpoint(path ?: "", method, scope) ?: throw NotFoundException(errorMsg)

        // Permissions are checked before activation, so a user without permission gets 403 even
        // when the plugin entry would also fail the activation check.
        checkEndpointPermissions(endpoint, project = project)
        checkActiveAndVisible(handler.xdPluginEntry)

        return handler
    }

    /**
     * By default it checks the logged-in user, and a null project means no project context is
     * passed to isUserPermitted.
     */
    private fun checkEndpointPermissions(endpoint: HttpHandlerEndpointDescriptor, user: XdUser = loggedInUser, project: XdProject? = null) {
        if (!isUserPermitted(endpoint.permissions, user, project)) {
            throw ForbiddenException("The HTTP-handler endpoint is restricted by permissions. The user doesn't have permission to access this resource.")
        }
    }

    private fun checkActiveAndVisible(entry: XdPluginEntry) {
        // The entry must be both activated globally and visible to the current user; if either
        // check fails, the result is 404, not 403.
        if (entry.activatedGlobally && entry.isVisibleGloballyFor(loggedInUser)) {
            return
        }

        throw NotFoundException("The HTTP handler '${entry.name}' is restricted by the app settings")
    }

    /**
     * Same rule as the global check, but applied per project, and the error message names the
     * project key.
     */
    private fun checkActiveAndVisible(entry: XdPluginEntry, project: XdProject) {
        if (entry.activatedInProject(project) && entry.isVisibleInProjectFor(loggedInUser, project)) {
            return
        }

        throw NotFoundException("The HTTP handler '${entry.name}' is restricted for project '${project.key}' by the app settings")
    }

}
