// Stand-in for the host REST framework's (GAP) resource entity: the base of every value the REST resources read and
// write as JSON, with its id, type name, access hook and the update from a request body.
package jetbrains.gap.resource

import jetbrains.gap.resource.metadata.DelegateProvider
import kotlin.reflect.KMutableProperty1

abstract class Entity : DelegateProvider<Entity>() {
    open val id: String get() = gapValues["id"] as? String ?: ""

    @Suppress("PropertyName")
    open val `$type`: String get() = javaClass.simpleName

    open fun isAccessible(): Boolean = true

    /** Applies the properties [that] (read from a request body) provides; each entity decides which it takes. */
    open fun updateFrom(that: Entity) {}
}

/** Marks a resource entity whose access is checked by its own isAccessible. */
interface Secured

/** Marks resource entity classes of the module; no effect on the JSON they are written as. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SecondarySerializer

/** Copies the property from [that] when [that] provides it. */
fun <T : DelegateProvider<*>, V> T.apply(that: Any, property: KMutableProperty1<T, V>) {
    @Suppress("UNCHECKED_CAST")
    that as T
    if (that.provides(property)) {
        property.set(this, property.get(that))
    }
}

/** Copies the property from [source] to [target] when [source] provides it. */
fun <T : DelegateProvider<*>, V> apply(target: T, source: T, property: KMutableProperty1<T, V>) = target.apply(source, property)
