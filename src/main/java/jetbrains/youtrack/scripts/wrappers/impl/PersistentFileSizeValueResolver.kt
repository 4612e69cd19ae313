/*
 * Read-only long property size of persistent files: reads come from the XdPersistentFile wrapper,
 * every entity reports having it, and only read access is granted.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.XdPersistentFile
import kotlinx.dnq.toXd

class PersistentFileSizeValueResolver(
        iterableWrapperFactory: IterableWrapperFactory
) : SimplePropertyValueResolver(iterableWrapperFactory, "size", "long") {

    override fun get(entity: Entity) = entity.toXd<XdPersistentFile>().size

    override fun set(entity: Entity, value: Any?) {
        // Writes always fail with a localized readonly message naming the property and its type.
        throw UnsupportedOperationException(localizer.localizedMsg("ReferencePropertyValueResolver.Field_{0}_of_type_{1}_is_readonly", propertyName, typeName))
    }

    override fun has(entity: Entity) = true

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = !write

}
