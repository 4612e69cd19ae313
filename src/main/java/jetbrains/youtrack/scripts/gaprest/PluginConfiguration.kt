/*
 * Exposes an XdPluginConfiguration as a REST entity with an enabled flag and a link to its App.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.gaprest.app.App
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration

@SecondarySerializer
open class PluginConfiguration : DatabaseEntity() {
    private val xdEntityDelegate = entityDelegate<XdPluginConfiguration>()

    override val xdEntity get() = xdEntityDelegate.value

    var enabled by boolean()

    var plugin by directed<App>()

    /**
     * Only callers who may read the configured plugin itself can read this, so access follows the
     * plugin's permissions.
     */
    override fun isAccessible(): Boolean {
        return xdEntity.plugin.isAccessible(Operation.READ)
    }
}
