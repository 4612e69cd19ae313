/*
 * Serializer-side view of a plugin configuration bound to a project, backed by an
 * XdProjectPluginConfiguration entity with a directed project link.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

@SecondarySerializer
open class ProjectPluginConfiguration : PluginConfiguration() {

    override val xdEntity: XdProjectPluginConfiguration by entityDelegate()

    var project: Project? by directed(Project::class.java)

    /**
     * Accessible only when the base check passes and the linked project is accessible too.
     */
    override fun isAccessible(): Boolean {
        return super.isAccessible() &&
                xdEntity.project.isAccessible()
    }

}
