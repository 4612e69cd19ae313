/*
 * Serves the pluggable-object usages of one project as a REST collection under
 * pluggableObjectUsages. invoke checks access, then returns an anonymous resource bound to that
 * project: listing wraps the project's pluginEntryConfigurations, applying attaches the referenced
 * pluggable object and deleting detaches it.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.scripts.gaprest.app.PluggableObjectUsage
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.detach
import jetbrains.youtrack.scripts.persistent.pluginEntryConfigurations

import kotlinx.dnq.toXd

import kotlin.reflect.KClass
import kotlin.sequences.Sequence

class ProjectPluggableObjectConfigurationsResource : PluginResource<Project> {
    override val path = "pluggableObjectUsages"

    override operator fun invoke(item: Project): RootEntitySequenceResource<PluggableObjectUsage> {
        // Entry gate for every operation: updating the project or holding ADMIN_READ_APP passes,
        // otherwise assertAccess rejects.
        assertAccess(item.canUpdate() || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        return object : RootEntitySequenceResource<PluggableObjectUsage> {
            override val baseType: KClass<PluggableObjectUsage> = PluggableObjectUsage::class

            // Applying a usage attaches its pluggable object to the project
            override fun doApply(entity: PluggableObjectUsage): PluggableObjectUsage {
                // A usage without a pluggable object fails here with a NullPointerException before
                // anything is attached.
                val pluggableObject = entity.pluggableObject!!
                // Throws ClassCastException if find yields something other than a PluggableObject.
                val configuration = (pluggableObject.find(MiscellaneousPluggableObject::class.java) as PluggableObject)
                    .xdEntity
                    .attach(item.xdEntity)
                // Returns the configuration that attach produced, wrapped as a usage, not the
                // submitted entity.
                return XodusDatabase.wrap(PluggableObjectUsage::class.java, configuration.entity)
            }

            override fun doDelete(entity: PluggableObjectUsage) {
                val pluggableObject = entity.pluggableObject!!
                (pluggableObject.find(MiscellaneousPluggableObject::class.java) as PluggableObject)
                    .xdEntity
                    .detach(item.xdEntity)
            }

            // One usage per plugin entry configuration; none gives an empty sequence.
            override fun getAll(): Sequence<PluggableObjectUsage> = item
                .entity
                .toXd<XdProject>()
                .pluginEntryConfigurations
                .map { XodusDatabase.wrap(PluggableObjectUsage::class.java, it.entity) }
                .asSequence()

            // Writes need the project's settings access, so ADMIN_READ_APP alone passes invoke but
            // not this check.
            override fun assertUpdateAccess() {
                item.assertUpdateSettingsAccess()
            }

            // The entity is ignored; the project alone decides.
            override fun assertDeleteAccess(entity: PluggableObjectUsage?) {
                assertUpdateAccess()
            }
        }
    }


}
