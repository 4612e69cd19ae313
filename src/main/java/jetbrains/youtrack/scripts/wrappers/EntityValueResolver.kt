/*
 * Resolves script values whose type is a persistent entity, either a single one or a collection.
 * The entity type name and multiplicity come from the constructor directly or from association
 * metadata. unwrap turns an EnumReference string into the entity it names through an optional
 * EnumReferenceResolver, and property lookups are passed to the valueResolveUtil bean along with
 * the stored project.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.impl.ValueResolverImpl

open class EntityValueResolver : ValueResolverImpl, TypedValueResolver {
    protected var project: XdProject? = null
    protected var tn: String

    /**
     * A multiple-valued resolver reports MutableIterable as its type, a single one Entity.
     */
    override val type: Class<*> get() = if (multi) MutableIterable::class.java else Entity::class.java
    override val typeName: String get() = tn
    override val isPrimitive: Boolean get() = false
    override val isMultiple: Boolean get() = multi

    protected var enumReferenceResolver: EnumReferenceResolver<*>? = null
    private val multi: Boolean

    constructor(iterableWrapperFactory: IterableWrapperFactory?,
                project: XdProject?,
                tn: String,
                multi: Boolean,
                enumReferenceResolver: EnumReferenceResolver<*>?) : super(iterableWrapperFactory) {
        this.project = project
        this.tn = tn
        this.multi = multi
        this.enumReferenceResolver = enumReferenceResolver
    }

    /**
     * Takes the type name from the opposite end of the association and the multiplicity from its
     * cardinality.
     */
    constructor(iterableWrapperFactory: IterableWrapperFactory?,
                project: XdProject?,
                associationEndMetaData: AssociationEndMetaData,
                enumReferenceResolver: EnumReferenceResolver<*>?)
            : this(iterableWrapperFactory,
            project,
            associationEndMetaData.oppositeEntityMetaData.type,
            associationEndMetaData.cardinality.isMultiple,
            enumReferenceResolver)

    override fun unwrap(wrappedValue: Any?): Any? {
        val res = super.unwrap(wrappedValue)
        // A reference that resolves to null, including when no EnumReferenceResolver was given,
        // raises IllegalArgumentException naming the type and the reference.
        return if (res is EnumReference) {
            resolveEnumReference((wrappedValue as EnumReference).value)
                    ?: throw IllegalArgumentException(localizer.localizedMsg("EntityValueResolver.Can_t_find_{0}_{1}", arrayOf<Any>(typeName, wrappedValue)))
        } else {
            res
        }
    }

    open fun resolveEnumReference(enumReference: String): Any? {
        return if (null != enumReferenceResolver) {
            enumReferenceResolver!!.resolve(enumReference)
        } else null
    }

    /**
     * Looks up properties on this resolver's own type name.
     */
    override fun resolveProperty(name: String): PropertyValueResolver? {
        return internalResolveProperty(typeName, name)
    }

    /**
     * Lets subclasses look up properties of an entity type other than their own; project may be
     * null.
     */
    protected fun internalResolveProperty(entityType: String, name: String): PropertyValueResolver? {
        return valueResolveUtil.getPropertyValueResolver(iterableWrapperFactory, project, entityType, name)
    }
}
