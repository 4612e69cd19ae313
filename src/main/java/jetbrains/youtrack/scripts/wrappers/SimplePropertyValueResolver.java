/*
 * Base for resolvers of scalar properties that an entity stores directly under one fixed name. The
 * link queries throw UnsupportedOperationException with a localized message, because a scalar has
 * no added or removed links. The old value and the change check read the transaction's change
 * tracking for that property name. Subclasses supply reading, writing and the access rules.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;

public abstract class SimplePropertyValueResolver extends SimpleValueResolver implements PropertyValueResolver {
    private String propertyName;

    public SimplePropertyValueResolver(final IterableWrapperFactory factory, final String propertyName, final String typeName) {
        super(factory, typeName);
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }


    public ImmutableIterableWrapper getAddedLinks(TransientEntity parent) {
        throw new UnsupportedOperationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("SimplePropertyValueResolver.Can_t_get_added_links_for_primitive_property_{0}", this.propertyName));
    }

    public ImmutableIterableWrapper getRemovedLinks(TransientEntity parent) {
        throw new UnsupportedOperationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("SimplePropertyValueResolver.Can_t_get_removed_links_for_primitive_property_{0}", this.propertyName));
    }

    public Object getOldValue(TransientEntity parent) {
        // Returns the value the property held before the current transaction's changes, as the
        // persistence layer tracks it.
        return PrimitiveAssociationSemantics.getOldValue(parent, propertyName, null);
    }

    public boolean isChanged(TransientEntity parent) {
        // True only when this property itself changed in the transaction; changes to other
        // properties of the entity do not count.
        return parent.hasChanges(propertyName);
    }
}
