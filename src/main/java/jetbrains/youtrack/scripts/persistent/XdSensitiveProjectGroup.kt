package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

/**
 * A named group of projects.
 */
open class XdSensitiveProjectGroup(entity: Entity) : XdEntity(entity) {
    /**
     * Required, so a group cannot be saved without a name; lookups match it exactly.
     */
    var name by xdRequiredStringProp()

    /**
     * A list of projects of the group.
     */
    val projects by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)

    companion object : XdNaturalEntityType<XdSensitiveProjectGroup>("SensitiveProjectGroup", TransientStoreContainer) {
        /**
         * Finds the group with the given name, creates one if needed.
         */
        fun findOrNew(name: String): XdSensitiveProjectGroup = findByName(name) ?: new { this.name = name }

        // Names are not declared unique; if several groups share one, only the first found is
        // returned.
        fun findByName(name: String): XdSensitiveProjectGroup? = (XdSensitiveProjectGroup query XdSensitiveProjectGroup::name.eq(name)).firstOrNull()
    }
}
