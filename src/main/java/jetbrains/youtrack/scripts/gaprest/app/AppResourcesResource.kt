/*
 * Serves files bundled inside a plugin at appResources/{id}/{path}. It looks up the plugin by id,
 * then the resource by path, and sets the content type from the file name. Custom authentication
 * maps every request to the guest user, so no login is required.
 */
package jetbrains.youtrack.scripts.gaprest.app

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.core.Response

import jetbrains.charisma.service.userService
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.MimeTypeConverter
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.filters.CustomAuth
import jetbrains.youtrack.gaprest.filters.CustomAuthResource
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.persistent.getResource

import org.springframework.stereotype.Component

@Component
@Path("appResources")
class AppResourcesResource : Resource<Entity>, CustomAuthResource {

    @GET
    @CustomAuth
    @Path("{id}/{pathSuffix:.*}")
    fun getResource(@PathParam("id") id: String, @PathParam("pathSuffix") pathSuffix: String): Response {
        // An unknown plugin id produces 404, and so does a path the plugin does not contain.
        val sp: XdPlugin = tryFindById(XdPlugin, id) ?: throw NotFoundException("ScriptPackage not found by id $id")
        val resource = sp.getResource(pathSuffix) ?: throw NotFoundException("Resource $pathSuffix not found in package $id")
        // Only the last segment is used for the type, so "img/icons/logo.svg" is looked up as
        // "logo.svg".
        val mimeType = MimeTypeConverter.calculateMimeType(pathSuffix.substringAfterLast("/"))
        return Response.ok().type(mimeType).entity(resource).build()
    }

    override fun resolveUser(req: ContainerRequestContext): XdUser {
        return userService.guest;
    }
}
