// Stand-in for the host server's workflow API (jetbrains.youtrack.api.workflow): other modules describe a scripting
// property of an entity type with a ValueResolverBuilder (getter, added/removed links, change check, names) and get
// a property value resolver built from it; the module implements both interfaces.
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface ValueResolverBuilder<E : XdEntity> {
    var addedLinksGetter: ((E) -> Iterable<XdEntity>)?

    var removedLinksGetter: ((E) -> Iterable<XdEntity>)?

    var isChangedDelegate: ((E) -> Boolean)?

    var typeName: String?

    var propertyName: String?

    var isMutableCollection: Boolean

    var getter: ((E) -> Any?)?

    fun buildReferencePropertyValueResolver(
        iterableWrapperFactory: IterableWrapperFactory?,
        project: XdProject?,
        associationEndMetaData: AssociationEndMetaData
    ): PropertyValueResolver
}

interface ValueResolverBuilderFactory {
    fun <E : XdEntity, T : XdEntityType<E>> create(entityType: T): ValueResolverBuilder<E>
}
