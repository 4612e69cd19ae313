/*
 * Base for resolvers of primitive properties, keeping the API name and the db name separately; the
 * secondary constructor uses one name for both. Link queries always throw, since a primitive
 * property has no links. Old values and change status are read from the transient entity under the
 * db name. getBlobOldValue gives subclasses the blob text as it was before the current changes.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper

abstract class SimplePropertyValueResolver(
    iterableWrapperFactory: IterableWrapperFactory?,
    override val propertyName: String,
    protected val dbName: String,
    typeName: String
) : SimpleValueResolver(iterableWrapperFactory, typeName), PropertyValueResolver {

    constructor(iterableWrapperFactory: IterableWrapperFactory?, propertyName: String, typeName: String)
            : this(iterableWrapperFactory, propertyName, propertyName, typeName)

    /**
     * Both link methods throw UnsupportedOperationException with a localized message that names
     * the property.
     */
    override fun getAddedLinks(entity: TransientEntity): ImmutableIterableWrapper =
        throw UnsupportedOperationException(
            localizer.localizedMsg(
                "SimplePropertyValueResolver.Can_t_get_added_links_for_primitive_property_{0}",
                arrayOf(propertyName)
            )
        )

    override fun getRemovedLinks(entity: TransientEntity): ImmutableIterableWrapper =
        throw UnsupportedOperationException(
            localizer.localizedMsg(
                "SimplePropertyValueResolver.Can_t_get_removed_links_for_primitive_property_{0}",
                arrayOf(propertyName)
            )
        )

    /**
     * Reads the value from before the current changes, using the db name rather than the API name.
     */
    override fun getOldValue(entity: TransientEntity): Any? = PrimitiveAssociationSemantics.getOldValue(entity, dbName, null)

    override fun isChanged(entity: TransientEntity) = entity.hasChanges(dbName)

    /**
     * Needs a thread session on the entity's store, or the !! throws; the session's change-tracker
     * snapshot is applied to the persistent entity to read the earlier blob string.
     */
    protected fun getBlobOldValue(entity: TransientEntity) = entity.store.threadSession!!
        .run { transientChangesTracker.snapshot }
        .let { entity.persistentEntity.getSnapshot(it).getBlobString(dbName) }
}
