/*
 * Maps XdPluginEntry database entities to REST PluggableObject wrappers by asking the injected
 * providers in list order, where the first non-null answer wins.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("pluggableObjectsTypeMapping")
class PluggableObjectsTypeMapping(@Autowired val typeProviders: List<PluggableObjectsTypeProvider>) :
    TypeMapping {

    override fun getBaseEntityType(): XdEntityType<*> = XdPluginEntry

    override fun getBaseType(): Class<out DatabaseEntity> = PluggableObject::class.java

    /**
     * Entries that no provider claims are wrapped as ErroneousPluggableObject, so this never
     * yields null, unlike the resource's getAll, which drops such entries.
     */
    override fun wrap(obj: Entity) = wrapNullable(obj.toXd<XdPluginEntry>())
        ?: XodusDatabase.wrap(ErroneousPluggableObject::class.java, obj) as PluggableObject

    /**
     * Returns null when no provider matches, including when the provider list is empty.
     */
    fun wrapNullable(obj: XdPluginEntry): PluggableObject? {
        for (typeProvider in typeProviders) {
            val result = typeProvider.wrap(obj)
            if (result != null) {
                return result
            }
        }

        return null
    }
}
