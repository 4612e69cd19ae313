/*
 * REST sub-resource for an app's project usages: creating one attaches the app to a project the
 * caller may update, and deleting one needs update rights on its project.
 */
package jetbrains.youtrack.scripts.gaprest.app

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.scripts.persistent.attach

import kotlin.reflect.KMutableProperty1

class AppAppUsagesResourceFactoryGetSubResourceForEntityClosure(
        private val parent: App,
        property: KMutableProperty1<App, Collection<ProjectAppConfiguration>>,
        meta: MetaData<App, Collection<ProjectAppConfiguration>>
) : XodusChildEntitySequenceResource<App, ProjectAppConfiguration>(parent, property, meta) {

    override fun doCreate(entity: ProjectAppConfiguration): ProjectAppConfiguration {
        // Only the project of the submitted usage is read, and a missing one fails with 400 before
        // any lookup.
        if (!entity.provides(ProjectAppConfiguration::project)) {
            throw BadRequestException("'project' is required for each usage")
        }

        val foundProject = entity.project!!.find()
        // Attaching the app changes the project, so update rights are checked rather than read
        // rights.
        assertAccess(foundProject.canUpdate())

        // The submitted entity itself is not stored; the returned usage wraps the entity produced
        // by the attach.
        return XodusDatabase.wrap(ProjectAppConfiguration::class.java,
                parent.xdEntity.attach(foundProject.xdEntity).entity)
    }

    // Only usages in projects the current user can access are listed
    override fun filterAll(query: String?) = super.all.filter { it.project?.canAccess() ?: false }

    override fun assertDeleteAccess(entity: ProjectAppConfiguration?) {
        // A null usage or a usage without a project gives false, so the deletion is refused.
        assertAccess(entity?.project?.canUpdate() ?: false)
    }

}
