/*
 * Persists named descriptors for predefined packages. The companion's new sets the required name
 * and then runs an optional caller block, and findByName looks a descriptor up by that name.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredStringProp

open class XdPredefinedPackageDescriptor(entity: Entity) : XdEntity(entity) {

    var name by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdPredefinedPackageDescriptor>("PredefinedWorkflowDescriptor", TransientStoreContainer) {
        // The init block runs after the name is set, so it can read the name or overwrite it;
        // passing null only sets the name.
        fun new(name: String, init: (XdPredefinedPackageDescriptor.() -> Unit)? = null): XdPredefinedPackageDescriptor =
                super.new {
                    this.name = name
                    init?.invoke(this)
                }

        // Returns the first descriptor with exactly this name, or null if there is none.
        fun findByName(name: String): XdPredefinedPackageDescriptor? =
            query(XdPredefinedPackageDescriptor::name eq name).firstOrNull()
    }
}
