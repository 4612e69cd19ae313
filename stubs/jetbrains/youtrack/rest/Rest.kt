// Stand-in for the host's REST setup (youtrack.rest): the Jackson mapper its JSON providers use, and the host's own
// resources of projects, issues, articles and users, which here only give the entities and the plugin resources the
// module hangs under them (`admin/projects/{id}/appConfigurations`, `issues/{id}/extensionEndpoints/...`).
package jetbrains.youtrack.rest

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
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
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

@Provider
class JacksonObjectMapperProvider : ContextResolver<ObjectMapper> {
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}

/** The host's entities of a type, found by id or by their readable key; they are not changed through here. */
abstract class HostEntitiesResource<T : DatabaseEntity>(entityType: XdEntityType<*>, private val key: (T) -> String?) :
    PluggableResource<T>(null, entityType) {

    override fun getElementById(id: String): Any {
        @Suppress("UNCHECKED_CAST")
        val byKey = applySecurity(getAll()).firstOrNull { key(it as T) == id }
        return if (byKey != null) getElementResource(byKey) else super.getElementById(id)
    }

    override fun assertUpdateAccess() = throw ForbiddenException("The host's ${javaClass.simpleName.removeSuffix("Resource").lowercase()} are not changed here")
}

@Path("admin/projects")
class ProjectsResource : HostEntitiesResource<Project>(XdProject, { it.shortName })

@Path("issues")
class IssuesResource : HostEntitiesResource<Issue>(XdIssue, { it.idReadable })

@Path("articles")
class ArticlesResource : HostEntitiesResource<Article>(XdArticle, { it.idReadable })

@Path("users")
class UsersResource : HostEntitiesResource<User>(XdUser, { it.login })
