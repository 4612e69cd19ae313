/*
 * Collects optional per-property overrides and turns them into a PropertyValueResolver for a
 * reference property. Callers set the var fields, then call buildReferencePropertyValueResolver,
 * which wraps a new ReferencePropertyValueResolver in an anonymous
 * ReferencePropertyValueResolverAdapter. Each overridden member reads the builder's fields at call
 * time, so changing the builder later also changes resolvers it already built. Any field left null
 * falls back to the adapter's super implementation.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity

class ValueResolverBuilderImpl<E : XdEntity> : ValueResolverBuilder<E> {

    /**
     * When set, this getter and removedLinksGetter replace the super link lists; their results are
     * wrapped as immutable scripting sequences.
     */
    override var addedLinksGetter: ((E) -> Iterable<XdEntity>)? = null
    override var removedLinksGetter: ((E) -> Iterable<XdEntity>)? = null
    /**
     * When null, isChanged falls back to super.isChanged.
     */
    override var isChangedDelegate: ((E) -> Boolean)? = null
    override var typeName: String? = null
    override var propertyName: String? = null
    /**
     * Chooses mutable or immutable wrapping, but only for Iterable results of a custom getter.
     */
    override var isMutableCollection = false

    /**
     * When null, get delegates wholly to super.get and isMutableCollection is ignored.
     */
    override var getter: ((E) -> Any?)? = null

    override fun buildReferencePropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, associationEndMetaData: AssociationEndMetaData): PropertyValueResolver {
        // A fresh resolver per call, so every returned adapter wraps its own instance but shares
        // this builder's fields.
        val resolver = ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, null)
        return object : ReferencePropertyValueResolverAdapter<E, Any?>(resolver) {
            // Builder value wins when non-null: typeName null with propertyName "assignee" yields
            // super.typeName and "assignee".
            override val typeName get() = this@ValueResolverBuilderImpl.typeName ?: super.typeName
            override val propertyName get() = this@ValueResolverBuilderImpl.propertyName ?: super.propertyName
            override fun get(xdEntity: E): Any? {
                val getter = this@ValueResolverBuilderImpl.getter ?: return super.get(xdEntity)
                val result = getter.invoke(xdEntity)
                // Scalars pass through unwrapped; null is not Iterable, so a getter returning null
                // makes get return null.
                if (result !is Iterable<*>) {
                    return result
                }
                // Only the mutable wrap also receives xdEntity; the immutable wrap gets the
                // collection alone.
                return if (this@ValueResolverBuilderImpl.isMutableCollection) {
                    wrapMutableIterable(xdEntity, result)
                } else {
                    wrapImmutableIterable(result)
                }
            }

            // With a getter set, its Iterable goes to ImmutableIterableWrapper.wrapImmutable along
            // with this adapter.
            override fun getAddedLinks(xdEntity: E): ScriptingSequence {
                val addedLinksGetter = this@ValueResolverBuilderImpl.addedLinksGetter
                return if (addedLinksGetter == null) {
                    super.getAddedLinks(xdEntity)
                } else {
                    ImmutableIterableWrapper.wrapImmutable(this, addedLinksGetter.invoke(xdEntity))
                }
            }

            // Same rule as getAddedLinks, using removedLinksGetter.
            override fun getRemovedLinks(xdEntity: E): ScriptingSequence {
                val removedLinksGetter = this@ValueResolverBuilderImpl.removedLinksGetter
                return if (removedLinksGetter == null) {
                    super.getRemovedLinks(xdEntity)
                } else {
                    ImmutableIterableWrapper.wrapImmutable(this, removedLinksGetter.invoke(xdEntity))
                }
            }

            override fun isChanged(xdEntity: E): Boolean {
                // The delegate returns a non-null Boolean, so super.isChanged runs only when no
                // delegate is set.
                return this@ValueResolverBuilderImpl.isChangedDelegate?.invoke(xdEntity) ?: super.isChanged(xdEntity)
            }
        }
    }
}
