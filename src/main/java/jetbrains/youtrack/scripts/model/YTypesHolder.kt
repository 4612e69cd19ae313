/*
 * Looks up YType instances for one access control domain by name, or returns them all.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.meta.YType
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl

class YTypesHolder(private val acd: AccessControlDomain) {

    /**
     * Built once on first use, and a duplicate name keeps only the last type.
     */
    private val yTypes by lazy {
        customFieldsAccessControl.getYTypes(acd, false).associateBy { it.name }
    }

    fun getByName(name: String): YType? = yTypes[name]

    fun get(): Array<YType> = yTypes.values.toTypedArray()
}
