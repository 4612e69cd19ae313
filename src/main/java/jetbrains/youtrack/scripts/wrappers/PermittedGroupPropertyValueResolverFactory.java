/*
 * Builds a resolver that presents a many-to-many group association as a single optional value.
 * Reads take the first linked entity, and the old value is rebuilt from the links the transaction
 * added and removed. Writes replace every link with at most one new link, keeping both ends in
 * step through propertyOtherEndName. Both configured names must be set before resolvers are
 * created or written through.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory;

public class PermittedGroupPropertyValueResolverFactory implements SpecificPropertyValueResolverFactory {

    private String typeName;
    /**
     * The opposite association end. set reads it on every call, so a later change here also
     * affects resolvers that were already created.
     */
    private String propertyOtherEndName;

    public String getPropertyName() {
        return "permittedGroup";
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String issue) {
        this.typeName = issue;
    }

    public String getPropertyOtherEndName() {
        return propertyOtherEndName;
    }

    public void setPropertyOtherEndName(String propertyOtherEndName) {
        this.propertyOtherEndName = propertyOtherEndName;
    }

    /**
     * The metadata lookup uses the propertyName argument, not the fixed name that getPropertyName
     * reports.
     */
    public PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, Entity projectEntity, EntityMetaData entityMetaData, String propertyName) {
        return new ReferencePropertyValueResolver(iterableWrapperFactory, projectEntity,
                entityMetaData.getAssociationEndMetaData(propertyName),
                new GroupReferenceResolver()) {

            @Override
            public Object get(Entity parent) {
                // Links after the first are ignored on read.
                Iterable<Entity> permittedGroups = AssociationSemantics.getToMany(parent, getPropertyName());
                return wrapEntity(
                        QueryOperations.getFirst(
                                permittedGroups
                        )
                );

            }

            @Override
            public Object getOldValue(TransientEntity parent) {

                // Old links are the ones removed in this transaction plus the current ones that
                // were not just added. Example: before the change the entity held A, and the
                // script removed A and added B. Then removed={A}, added={B} and current={B},
                // current minus added is empty, and the result is A.
                Iterable<Entity> removed = parent.getRemovedLinks(getPropertyName());
                Iterable<Entity> added = parent.getAddedLinks(getPropertyName());
                Iterable<Entity> current = AssociationSemantics.getToMany(parent, getPropertyName());
                return wrapEntity(
                        QueryOperations.getFirst(
                                QueryOperations.concat(removed,
                                        QueryOperations.exclude(current, added))));
            }

            @Override
            public void set(Entity parent, Object newValue) {
                newValue = unwrap(newValue);
                // Clearing first keeps at most one link, and a null value simply leaves the
                // association empty.
                UndirectedAssociationSemantics.clearManyToMany(parent, getPropertyName(), propertyOtherEndName);
                if (newValue != null) {
                    UndirectedAssociationSemantics.createManyToMany(parent, getPropertyName(),
                            propertyOtherEndName, asEntity(newValue));
                }
            }

            @Override
            public boolean isMultiple() {
                return false;
            }

            private Entity asEntity(Object object) {
                if (object == null) {
                    return null;
                }
                if (object instanceof Entity) {
                    return (Entity) object;
                }
                // After unwrapping, only an Entity is accepted; any other object is refused.
                throw new UnsupportedOperationException();
            }
        };

    }
}
