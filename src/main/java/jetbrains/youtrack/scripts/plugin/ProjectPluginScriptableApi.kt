/*
 * A project plugin entity whose xdEntity resolves to an XdProject through entityDelegate. It
 * reports itself accessible and exposes one GET sub-path that returns a constant string.
 */
package jetbrains.youtrack.scripts.plugin

import javax.ws.rs.GET
import javax.ws.rs.Path

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.ProjectPlugin
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity

@SecondarySerializer
open class ProjectPluginScriptableApi : DatabaseEntity(), ProjectPlugin {
    override val xdEntity: XdProject by entityDelegate()

    /**
     * Returns true unconditionally, so this class imposes no access condition of its own.
     */
    override fun isAccessible(): Boolean
        = true

    @GET
    @Path("lala")
    fun hello(): String {
        return "oooo"
    }

}
