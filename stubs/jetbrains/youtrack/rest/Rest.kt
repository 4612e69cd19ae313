// Stand-in for the host's REST setup (youtrack.rest): the Jackson mapper its JSON providers use, and the host's own
// resources of projects, issues, articles and users, which here give the entities, create them from the fields the
// module's jobs need, and give the plugin resources the module hangs under them (`admin/projects/{id}/appConfigurations`,
// `issues/{id}/extensionEndpoints/...`).
package jetbrains.youtrack.rest

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.Path
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.Provider
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluggableResource
import jetbrains.youtrack.article.gaprest.Article
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

@Provider
class JacksonObjectMapperProvider : ContextResolver<ObjectMapper> {
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}

/**
 * The host's entities of a type, found by id or by their readable key; a POST makes one by [create], which checks the
 * caller's permission as the host does; they are not changed or deleted through here.
 */
abstract class HostEntitiesResource<T : DatabaseEntity>(
    entityType: XdEntityType<*>,
    private val key: (T) -> String?,
    private val create: (T) -> XdEntity
) : PluggableResource<T>(null, entityType) {

    override fun getElementById(id: String): Any {
        @Suppress("UNCHECKED_CAST")
        val byKey = applySecurity(getAll()).firstOrNull { key(it as T) == id }
        return if (byKey != null) getElementResource(byKey) else super.getElementById(id)
    }

    override fun assertCreateAccess() {}

    @Suppress("UNCHECKED_CAST")
    override fun doCreate(entity: DatabaseEntity): DatabaseEntity = wrap(create(entity as T).entity)

    override fun assertUpdateAccess() = throw ForbiddenException("The host's ${javaClass.simpleName.removeSuffix("Resource").lowercase()} are not changed here")
}

@Path("admin/projects")
class ProjectsResource : HostEntitiesResource<Project>(XdProject, { it.shortName }, { body ->
    assertPermission(Permission.CREATE_PROJECT, null)
    XdProject.new { name = required(body.name, "name"); shortName = required(body.shortName, "shortName") }
})

@Path("issues")
class IssuesResource : HostEntitiesResource<Issue>(XdIssue, { it.idReadable }, { body ->
    val project = projectOf(body.project, Permission.CREATE_ISSUE)
    XdIssue.new(loggedInUser, project) { summary = body.summary; doInit(loggedInUser) }
})

@Path("articles")
class ArticlesResource : HostEntitiesResource<Article>(XdArticle, { it.idReadable }, { body ->
    val project = projectOf(body.project, Permission.CREATE_ARTICLE)
    XdArticle.new { this.project = project; reporter = loggedInUser; summary = body.summary }
})

@Path("users")
class UsersResource : HostEntitiesResource<User>(XdUser, { it.login }, { body ->
    assertPermission(Permission.CREATE_USER, null)
    XdUser.new { login = required(body.login, "login") }
})

private fun assertPermission(permission: Permission, project: XdProject?) {
    if (!security.hasPermission(loggedInUser, permission, project)) throw ForbiddenException("You have no permission to ${permission.visibleName}")
}

private fun required(value: String?, name: String): String = value ?: throw BadRequestException("'$name' is required")

/** The project the body of a new issue or article names, in which the caller must have [permission]. */
private fun projectOf(reference: Project?, permission: Permission): XdProject {
    val project = XodusDatabase.find(reference ?: throw BadRequestException("'project' is required"), Project::class.java)
    return project.xdEntity.also { assertPermission(permission, it) }
}
