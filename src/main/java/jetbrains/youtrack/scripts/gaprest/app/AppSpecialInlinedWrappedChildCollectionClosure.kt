/*
 * Builds a new delegate for an App's collection of PluggableObject children on each invoke. Its
 * entity collection walks the stored child entities and turns each raw Entity into a
 * PluggableObject through the given TypeMapping. Its link metadata points at a child-sequence
 * resource factory for PluggableObject.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateImpl
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntityIterator
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.scripts.gaprest.PluggableObject

import jetbrains.exodus.entitystore.Entity

class AppSpecialInlinedWrappedChildCollectionClosure(private val oppositeName: String,
                           private val typeMapping: TypeMapping)
    : () -> Delegate<App, Collection<PluggableObject?>?> {

    override fun invoke(): Delegate<App, Collection<PluggableObject?>?> {
        val c = PluggableObject::class.java
        // Inside the lambda, its own oppositeName parameter shadows the constructor field, which
        // reaches DelegateImpl only as its third argument.
        return DelegateImpl(
                { source2, name, oppositeName, type ->
                    object : ChildDatabaseEntities<App, PluggableObject>(source2, name, oppositeName, type){
                        override fun iterator(): Iterator<PluggableObject> {
                            // A new source iterator is taken on each iterator() call, so every
                            // traversal starts again from the first child.
                            val sourceIterator = iterable.iterator()
                            return object : DatabaseEntityIterator<PluggableObject>(this, sourceIterator) {
                                override fun next(): PluggableObject {
                                    // The cast throws ClassCastException if the mapping yields
                                    // anything other than a PluggableObject.
                                    val wrap = typeMapping.wrap(this.sourceIterator.next() as Entity)
                                    return wrap as PluggableObject
                                }
                            }
                        }

                    }
                },
                c,
                oppositeName,
                LinkMetaData(null, ChildEntitySequenceResourceFactory(PluggableObject::class.java)))
    }

}
