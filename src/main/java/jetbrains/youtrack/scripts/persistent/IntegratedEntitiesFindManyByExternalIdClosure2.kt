/*
 * A read-only singleton reference to XdPluggedDataContainer.externalReferences that returns the
 * receiver's mutable query; it has no setter.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.PropertyReference1Impl

internal object IntegratedEntitiesFindManyByExternalIdClosure2 : PropertyReference1Impl(XdPluggedDataContainer::class.java, "externalReferences", "getExternalReferences()Lkotlinx/dnq/query/XdMutableQuery;", 0) {
  override fun get(`$this`: Any?): Any? = (`$this` as XdPluggedDataContainer).externalReferences
}
