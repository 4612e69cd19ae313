/*
 * Exposes a plugged reference attribute to scripts through the ordinary reference-property
 * resolver, using the given association end and passing null as the resolver's last argument.
 * Access is decided by the declaration alone, and the field is never treated as read-only.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedReferenceAttributeType
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver

class ReferencePluggedAttributePropertyValueResolver(
    iterableWrapperFactory: IterableWrapperFactory,
    project: XdProject?,
    val declaration: XdPluggedAttributeDeclaration,
    val attributeType : XdPluggedReferenceAttributeType<*, *>,
    sourceEnd : AssociationEndMetaData
) : ReferencePropertyValueResolver(iterableWrapperFactory, project, sourceEnd, null) {

    override fun isFieldReadOnly(typeName: String) = false // plugged attributes can be changed in scripts
    /**
     * Entity, user and the write flag are ignored, so reads and writes are allowed or denied
     * together.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) =
        declaration.isAccessible
}
