/*
 * Spring component that turns a project short name into the project's entity. The historical name
 * resolver is tried first, then a query on the current shortName. A null reference or no match
 * gives null.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.persistent.project.ProjectHistoricalNameResolver
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ProjectReferenceResolver : EnumReferenceResolver<Entity> {

    @Autowired
    lateinit var projectResolver: ProjectHistoricalNameResolver

    override val typeName get() = "Project"

    override fun resolve(enumReference: String?): Entity? {
        if (enumReference == null) return null

        // The lookup by current short name runs only when the historical resolver finds nothing.
        return projectResolver.resolveByShortName(enumReference)?.entity
                ?: XdProject.query(XdProject::shortName eq enumReference).firstOrNull()?.entity

    }
}
