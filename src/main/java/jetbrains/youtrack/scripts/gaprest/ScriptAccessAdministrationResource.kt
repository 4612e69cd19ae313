/*
 * Exposes admin REST endpoints that switch sensitive project groups on or off and that create,
 * read, edit and delete those groups and their project membership. Every endpoint first calls the
 * private assertAccess, so each call, reads included, needs the application update permission.
 * Changes go straight to the persistent XdScriptAccessSettings and XdSensitiveProjectGroup
 * entities. Responses are built by mapGroup, which copies a group's name and project keys into a
 * SensitiveProjectGroup. A missing group gives 404, while a missing name or an unknown project key
 * gives 400.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.scripts.extensions.key
import jetbrains.youtrack.scripts.persistent.XdScriptAccessSettings
import jetbrains.youtrack.scripts.persistent.XdSensitiveProjectGroup

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
@RestInternal
@Path("admin/scriptAccess")
class ScriptAccessAdministrationResource : Resource<SensitiveProjectGroup> {
  @POST
  @Path("/enable")
  fun enable(): String {
    assertAccess()
    // Only the shared settings flag changes and existing groups are kept, so disabling and then
    // enabling again brings back the same groups.
    XdScriptAccessSettings.get().sensitiveProjectGroupsEnabled = true
    return "Sensitive project groups have been enabled"
  }

  @POST
  @Path("/disable")
  fun disable(): String {
    assertAccess()
    XdScriptAccessSettings.get().sensitiveProjectGroupsEnabled = false
    return "Sensitive project groups have been disabled"
  }

  @POST
  @Path("/sensitiveProjectGroups")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  fun saveSensitiveProjectGroup(request: SensitiveProjectGroup): SensitiveProjectGroup {
    assertAccess()
    // A null name is rejected with 400 before any lookup, so no group is created for it.
    val groupName = request.name ?: throw BadRequestException("'name' is required")
    val group = XdSensitiveProjectGroup.findOrNew(groupName)
    // Every key is resolved before the group's projects are touched, so one unknown key aborts
    // with 400 and the old project list stays. For keys [A, B] where B is unknown, the group keeps
    // its previous projects.
    val projects = request.projectKeys.map { XdProject.findByKey(it) ?: throw BadRequestException("Project with key '$it' not found") }
    // Clearing before adding makes the request a full replacement, so an empty projectKeys list
    // leaves the group with no projects.
    group.projects.clear()
    group.projects.addAll(projects)
    return mapGroup(group)
  }

  @GET
  @Path("/sensitiveProjectGroups")
  @Produces(MediaType.APPLICATION_JSON)
  fun getSensitiveProjectGroups(): List<SensitiveProjectGroup> {
    assertAccess()
    return XdSensitiveProjectGroup.all().toList().map { mapGroup(it) }
  }


  @GET
  @Path("/sensitiveProjectGroups/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  fun getSensitiveProjectGroup(@PathParam("name") name: String): SensitiveProjectGroup {
    assertAccess()
    val group = XdSensitiveProjectGroup.findByName(name) ?: throw NotFoundException("Group '$name' doesn't exist")
    return mapGroup(group)
  }

  @DELETE
  @Path("/sensitiveProjectGroups/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  fun deleteSensitiveProjectGroup(@PathParam("name") name: String) {
    assertAccess()
    val group = XdSensitiveProjectGroup.findByName(name)
    if (group == null) {
      throw NotFoundException("Group '$name' doesn't exist")
    } else {
      group.delete()
    }
  }

  @POST
  @Path("/sensitiveProjectGroups/{groupName}/{projectKey}")
  @Produces(MediaType.APPLICATION_JSON)
  fun addProjectToGroup(@PathParam("groupName") groupName: String, @PathParam("projectKey") projectKey: String): SensitiveProjectGroup {
    assertAccess()
    val group = XdSensitiveProjectGroup.findByName(groupName) ?: throw NotFoundException("Group '$groupName' doesn't exist")
    // An unknown group gives 404 but an unknown project gives 400, the same status that
    // saveSensitiveProjectGroup uses for a bad project key.
    val project = XdProject.findByKey(projectKey) ?: throw BadRequestException("Project with key '$projectKey' doesn't exist")
    group.projects.add(project)
    return mapGroup(group)
  }

  @DELETE
  @Path("/sensitiveProjectGroups/{groupName}/{projectKey}")
  @Produces(MediaType.APPLICATION_JSON)
  fun deleteProjectToGroup(@PathParam("groupName") groupName: String, @PathParam("projectKey") projectKey: String): SensitiveProjectGroup {
    assertAccess()
    val group = XdSensitiveProjectGroup.findByName(groupName) ?: throw NotFoundException("Group '$groupName' doesn't exist")
    val project = XdProject.findByKey(projectKey) ?: throw BadRequestException("Project with key '$projectKey' doesn't exist")
    // Only the link is removed; the project and the group both remain, even if the group ends up
    // empty.
    group.projects.remove(project)
    return mapGroup(group)
  }

  private fun assertAccess() {
    // The update permission is required even for reads, which is stricter than the read permission
    // that SensitiveProjectGroup.isAccessible checks.
    assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
  }

  private fun mapGroup(group: XdSensitiveProjectGroup): SensitiveProjectGroup {
    // A new object is built on each call with copied strings, so later edits to the entity do not
    // change an object already returned; keys come in the order the projects link yields them.
    return SensitiveProjectGroup().apply {
      name = group.name
      projectKeys.addAll(group.projects.asIterable().map { it.key })
    }
  }
}
