/*
 * Base persistent dashboard entity, registered under the type name AbstractDashboard, that holds
 * its widget embeddings as child entities.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdChildren0_N

abstract class XdAbstractDashboard(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractDashboard>("AbstractDashboard", TransientStoreContainer)

    /**
     * Being children, the embeddings are deleted along with the dashboard; each one points back
     * through targetEntity.
     */
    open val widgets by xdChildren0_N(XdDashboardWidgetEmbedding::targetEntity)
}
