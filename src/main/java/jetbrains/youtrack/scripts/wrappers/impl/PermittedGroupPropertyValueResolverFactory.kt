/*
 * Builds a resolver that shows the permittedGroup to-many link to scripts as a single group. Reads
 * take the first linked entity, and old-value reads rebuild the link set from before the
 * transaction's changes. Writes clear every link and then add at most one. typeName and
 * propertyOtherEndName are assigned after construction, and propertyOtherEndName must be set
 * before any write.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.GroupReferenceResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver

class PermittedGroupPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    override lateinit var typeName: String

    /**
     * Opposite end name passed to the undirected many-to-many calls in set; if it is still null
     * there, the !! throws.
     */
    var propertyOtherEndName: String? = null

    override val propertyName: String
        get() = "permittedGroup"

    override fun create(iterableWrapperFactory: IterableWrapperFactory,
                        project: XdProject?, entityMetaData: EntityMetaData,
                        propertyName: String): PropertyValueResolver {
        // Throws NullPointerException if the metadata has no association end named propertyName.
        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(propertyName)!!
        return object : ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, GroupReferenceResolver()) {
            override val isMultiple: Boolean get() {
                return false
            }

            private fun asEntity(value: Any): Entity {
                // Values that do not unwrap to an Entity are rejected.
                return if (value is Entity) value else throw UnsupportedOperationException()
            }

            override fun get(entity: Entity): Any? {
                val permittedGroups = AssociationSemantics.getToMany(entity, propertyName)
                return wrapEntity(QueryOperations.getFirst(permittedGroups))
            }

            override fun getOldValue(entity: TransientEntity): Any? {
                val removed = entity.getRemovedLinks(propertyName)
                val added = entity.getAddedLinks(propertyName)
                val current = AssociationSemantics.getToMany(entity, propertyName)
                // links that were there before the change: removed ones plus current ones not newly added
                val previous = QueryOperations.exclude(current, added)
                // Removed links come first. Example: if group A was replaced by B, removed is {A},
                // added and current are {B}, and previous is empty, so A is returned.
                return wrapEntity(QueryOperations.getFirst(QueryOperations.concat(removed, previous)))
            }

            override fun set(source: Entity, value: Any?) {
                val unwrapped = unwrap(value)
                // Clearing before adding keeps at most one link; a null value leaves no group
                // linked.
                UndirectedAssociationSemantics.clearManyToMany(source, propertyName, propertyOtherEndName!!)
                if (unwrapped != null) {
                    UndirectedAssociationSemantics.createManyToMany(source, propertyName, propertyOtherEndName!!, asEntity(unwrapped))
                }
            }
        }
    }

}
