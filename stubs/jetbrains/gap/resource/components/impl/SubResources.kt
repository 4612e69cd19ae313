// Stand-in for the host REST framework's (GAP) sub-resources of an entity: `<entity>/<field>` is the resource of the
// plugin registered under that path for the entity's class, or else the resource the property's delegate declares
// (its resource factory), or else one over the property's value.
package jetbrains.gap.resource.components.impl

import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.charisma.plugin.PluginResources
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.DelegateImpl
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.GapDelegateBase
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.SimpleMetaData
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/** A resource showing one value (whose sub-resources hang under it). */
interface HasElement {
    fun currentElement(): Any?
}

/** Gives the sub-resources of the element's properties: `<element>/<field>`. */
@JvmDefaultWithoutCompatibility
interface DelegateBasedSubResourceGetter<T : Any> {
    @Path("{field}")
    fun getSubResource(@PathParam("field") field: String): Any = SubResources.of(this, field)

    @Suppress("UNCHECKED_CAST")
    fun doGetSubResource(property: KProperty1<T, *>): Any? =
        SubResources.forProperty(SubResources.elementOf(this), property as KProperty1<Any, *>)
}

internal object SubResources {
    fun elementOf(getter: Any): Any = (getter as? HasElement)?.currentElement() ?: throw NotFoundException()

    @Suppress("UNCHECKED_CAST")
    fun of(getter: DelegateBasedSubResourceGetter<*>, field: String): Any {
        val element = elementOf(getter)
        PluginResources.find(element, field)?.let { return it }
        val property = element::class.memberProperties.firstOrNull { it.name == field && it.visibility == KVisibility.PUBLIC }
            ?: throw NotFoundException("${element.javaClass.simpleName} has no $field")
        return (getter as DelegateBasedSubResourceGetter<Any>).doGetSubResource(property as KProperty1<Any, *>)
            ?: throw NotFoundException("${element.javaClass.simpleName} has no $field")
    }

    @Suppress("UNCHECKED_CAST")
    fun forProperty(element: Any, property: KProperty1<Any, *>): Any? {
        val delegate = delegateOf(element, property)
        when (val factory = delegate?.resourceFactory) {
            is ResourceFactory<*, *> -> if (property is KMutableProperty1<*, *>) {
                return (factory as ResourceFactory<Any, Any?>)
                    .getSubResourceForEntity(element, property as KMutableProperty1<Any, Any?>, metaOf(delegate) as MetaData<Any, Any?>)
            }
            is ReadOnlyResourceFactory<*, *> -> return (factory as ReadOnlyResourceFactory<Any, Any?>).getSubResourceForEntity(element, property, null)
        }
        return when (val value = property.get(element)) {
            null -> null
            is DelegateProvider<*> -> SingleValueWithSubResources(value)
            is Iterable<*>, is Sequence<*> -> ValuesResource(element, property)
            else -> null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun delegateOf(element: Any, property: KProperty1<*, *>): GapDelegateBase? = runCatching {
        property.isAccessible = true
        (property as KProperty1<Any, *>).getDelegate(element) as? GapDelegateBase
    }.getOrNull()

    private fun metaOf(delegate: GapDelegateBase): MetaData<*, *> = when (val inner = delegate.access.inner) {
        is LinkDelegate<*, *> -> inner.meta
        is DelegateImpl<*, *> -> inner.meta
        else -> SimpleMetaData<Any, Any>()
    }

    /** The values of a property holding many, each with its sub-resources. */
    class ValuesResource(parent: Any, property: KProperty1<Any, *>) : ReadOnlySequenceWithSubResources<Any, Any>(parent, property) {
        override fun getElementResource(element: Any): Any = SingleValueWithSubResources(element)
    }
}
