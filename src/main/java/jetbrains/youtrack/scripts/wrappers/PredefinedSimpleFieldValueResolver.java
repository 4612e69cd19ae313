/*
 * Resolves a built-in scalar field on an entity, storing PRIMITIVE types as ordinary properties
 * and TEXT types as blob strings. The access rules come from the field descriptor found under
 * apiName in the entity type's class metadata for the current access-control domain. getYField
 * finds that descriptor and, when asked to check, throws if it is missing. Reads, old-value reads
 * and writes all check first that the field is visible. set also refuses read-only fields and
 * values that are not Comparable.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.metadata.PropertyType;
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.scripts.model.OperationMode;
import jetbrains.youtrack.scripts.ydata.ICustomFieldAccessControl;

public class PredefinedSimpleFieldValueResolver extends SimplePropertyValueResolver {

    private SimplePropertyMetaDataImpl propertyMetaData;
    /**
     * Name used to find the field descriptor. The stored property name is the separate name passed
     * to the superclass.
     */
    private String apiName;

    public PredefinedSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, SimplePropertyMetaDataImpl propertyMetaData, String propName, String apiName) {
        // The value type name is the metadata's primitive type name in lower case, or null when
        // the metadata has none.
        super(iterableWrapperFactory, propName, propertyMetaData.getPrimitiveTypeName() == null ? null : propertyMetaData.getPrimitiveTypeName().toLowerCase());
        this.propertyMetaData = propertyMetaData;
        this.apiName = apiName;
    }

    public Object get(Entity entity) {
        // Called only for its check: it throws when the field is not visible in the current
        // domain, and the descriptor it returns is not used.
        getYField(entity.getType(), true);
        switch (propertyMetaData.getType()) {
            case PRIMITIVE:
                return PrimitiveAssociationSemantics.get(entity, getPropertyName(), null);
            case TEXT:
                return PrimitiveAssociationSemantics.getBlobAsString(entity, getPropertyName());
            // add other types here
            default:
                throw new IllegalArgumentException(unsupportedPropertyMsg());
        }
    }

    @Override
    public Object getOldValue(TransientEntity parent) {
        getYField(parent.getType(), true);
        switch (propertyMetaData.getType()) {
            case PRIMITIVE:
                return super.getOldValue(parent);
            case TEXT:
                // The snapshot transaction shows the persisted state beneath the session's pending
                // changes, so the blob read through it is the value from before those changes.
                PersistentStoreTransaction txn = parent.getStore().getThreadSession().getTransientChangesTracker().getSnapshot();
                return parent.getPersistentEntity().getSnapshot(txn).getBlobString(getPropertyName());
            // add other types here
            default:
                throw new IllegalArgumentException(unsupportedPropertyMsg());
        }
    }

    @Override
    public boolean has(Entity entity) {
        // Unlike get, has performs no visibility check, and a missing value gives false rather
        // than an exception.
        if (propertyMetaData.getType() == PropertyType.TEXT) {
            return PrimitiveAssociationSemantics.getBlobAsString(entity, getPropertyName()) != null;
        }
        return PrimitiveAssociationSemantics.get(entity, getPropertyName(), null) != null;
    }

  @Override
    public boolean isAccessible(Entity entity, Entity user, boolean write) {
        // Example: a visible read-only field gives true for write=false and false for write=true.
        // A field that is not visible gives false in both cases, without throwing.
        YField yField = getYField(entity.getType(), false);
        return yField != null && (!write || !yField.isReadOnly());
    }

    public void set(Entity entity, Object newValue) {
        String typeName = entity.getType();
        YField field = getYField(typeName, true);
        if (field.isReadOnly()) {
            throw new UnsupportedOperationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("PredefinedSimpleFieldValueResolver.Field_{0}_of_type_{1}_is_readonly", getPropertyName(), typeName));
        }
        newValue = unwrap(newValue);
        // Null passes and clears the value. Any object that is not Comparable is rejected before
        // the store is touched.
        if (!(newValue instanceof Comparable) && newValue != null) {
            throw new IllegalArgumentException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("PredefinedSimpleFieldValueResolver.Value_should_be_of_type_Comparable"));
        }
        Comparable comparableValue = (Comparable) newValue;
        switch (propertyMetaData.getType()) {
            case PRIMITIVE:
                PrimitiveAssociationSemantics.set(entity, getPropertyName(), comparableValue);
                break;
            case TEXT:
                // TEXT needs a String here; any other Comparable fails the cast with
                // ClassCastException.
                PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, getPropertyName(), (String) comparableValue);
                break;
            // add other types here
            default:
                throw new IllegalArgumentException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("PredefinedSimpleFieldValueResolver.Fields_of_type_{0}_not_supported", propertyMetaData.getType()));
        }
    }

    private YField getYField(String typeName, boolean check) {
        // The domain is looked up on every call, so the same resolver can answer differently under
        // different operation modes.
        YField yField = ((ICustomFieldAccessControl) (ServiceLocator.getBean("customFieldsAccessControl"))).getYClazz(typeName, ((OperationMode) (ServiceLocator.getBean("operationMode"))).getCurrentControlDomain()).findField(apiName);
        if (check && yField == null) {
            throw new UnsupportedOperationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("PredefinedSimpleFieldValueResolver.Field_{0}_of_type_{1}_is_not_accessible", getPropertyName(), typeName));
        }
        return yField;
    }

    private String unsupportedPropertyMsg() {
        // The message gets BLOB as its first argument and the actual property type as its second.
        return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("PredefinedSimpleFieldValueResolver.Fields_of_type_{0}{1}", PropertyType.BLOB, propertyMetaData.getType());
    }
}
