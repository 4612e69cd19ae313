/*
 * Converts between persistent entities and iterables and the wrappers exposed to scripts. wrap
 * turns entities into entity wrappers and plain iterables into immutable sequences. Entities of
 * type "Issue" get an issue wrapper, and removed transient entities get a removed-entity wrapper.
 * unwrap reverses this and also looks inside a script object's "_wrapped" property. The iterable
 * factory chosen at construction is passed to every entity wrapper this class creates.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.ImmutableWrapperUtil;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.NativeObject;

public class ValueResolverImpl implements ValueResolver {
    /**
     * Default factory: it ignores the owning entity and wraps any iterable as an immutable
     * sequence through the shared bean.
     */
    public static IterableWrapperFactory IMMUTABLE_WRAPPER_FACTORY = new IterableWrapperFactory() {
        @Override
        public WorkflowSequence getMutableIterableWrapper(Entity self, PropertyValueResolver valueResolver, Iterable iter) {
            return ((ImmutableWrapperUtil) ServiceLocator.getBean("immutableWrapperUtil")).wrapImmutable(valueResolver, iter);
        }
    };

    protected IterableWrapperFactory iterableWrapperFactory;

    public ValueResolverImpl(IterableWrapperFactory iterableWrapperFactory) {
        // A null factory falls back to the immutable default, so subclasses can read the field
        // without a null check.
        this.iterableWrapperFactory = iterableWrapperFactory != null ? iterableWrapperFactory : IMMUTABLE_WRAPPER_FACTORY;
    }

    @Override
    public Object unwrap(Object wrapper) {
        if(wrapper == null) return null;

        if (wrapper instanceof PersistentEntityWrapper) {
            return ((PersistentEntityWrapper) wrapper).getEntity();
        }
        if (wrapper instanceof ImmutableIterableWrapper) {
            return ((ImmutableIterableWrapper) wrapper).getIterable();
        }
        // A script object counts only if its "_wrapped" property holds one of the two wrapper
        // kinds. Any other script object falls through and is returned unchanged.
        if (wrapper instanceof NativeObject) {
            Object wrapped = ((NativeObject) wrapper).get("_wrapped");
            if (wrapped instanceof PersistentEntityWrapper) {
                return ((PersistentEntityWrapper) wrapped).getEntity();
            }
            if (wrapped instanceof ImmutableIterableWrapper) {
                return ((ImmutableIterableWrapper) wrapped).getIterable();
            }
        }
        return wrapper;
    }

    @Override
    public Object wrap(Object value) {
        if (value == null) return null;
        if (value instanceof Entity) {
            return wrapEntity((Entity) value);
        }
        // Already-immutable iterables are excluded, so wrapping the same value twice does not nest
        // sequences.
        if (value instanceof Iterable && !(value instanceof ImmutableIterableWrapper)) {
            return wrapImmutableIterable((Iterable) value);
        }
        return value;
    }

    @Override
    public PersistentEntityWrapper wrapEntity(@Nullable Entity value) {
        // A null entity, compared through EntityOperations, yields null rather than a wrapper.
        if (EntityOperations.equals(value, null)) return null;
        // Removed transient entities are handled before reattach, because reattach would report
        // them as removed and the method would return null instead.
        if (value instanceof TransientEntity && EntityOperations.isRemoved(value)) {
            return new RemovedEntityWrapper(iterableWrapperFactory, (TransientEntity) value);
        }
        try {
            value = TransientStoreUtil.reattach((TransientEntity) value);
        } catch (EntityRemovedException e) {
            // An entity found removed during reattach yields null instead of a wrapper.
            return null;
        }
        // The type name is compared to "Issue" through the null-tolerant helper, so an entity with
        // a null type gets the generic wrapper.
        if (isEqual(value.getType(), "Issue")) {
            return new IssueWrapper(iterableWrapperFactory, DnqUtils.cast(value, "Issue"));
        }
        return new PersistentEntityWrapper(iterableWrapperFactory, value);
    }


    protected WorkflowSequence wrapImmutableIterable(final Iterable iterable) {
        // Passes this resolver itself, not the iterable factory, to the immutable wrapper.
        return ((ImmutableWrapperUtil) ServiceLocator.getBean("immutableWrapperUtil")).wrapImmutable(this, iterable);
    }

    private static boolean isEqual(Object o1, Object o2) {
        // Null-tolerant equality: two nulls are equal, and null against a non-null value is
        // unequal.
        return o1 != null ? o1.equals(o2) : o1 == o2;
    }
}
