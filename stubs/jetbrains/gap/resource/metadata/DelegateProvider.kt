// Stand-in for the host REST framework's (GAP) base of the values with delegated properties: an instance not bound
// to a store entity (a request body, a singleton) keeps its property values itself and knows which of them were given.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import jetbrains.youtrack.gaprest.GapEntityDeserializer
import jetbrains.youtrack.gaprest.GapEntitySerializer
import kotlin.reflect.KProperty

@JsonSerialize(using = GapEntitySerializer::class)
@JsonDeserialize(using = GapEntityDeserializer::class)
abstract class DelegateProvider<T> {
    /** Values of the properties while the instance is not bound to a store entity, by property name. */
    internal val gapValues = HashMap<String, Any?>()

    /** Names of the properties a request body gave. */
    internal val gapProvided = HashSet<String>()

    /** Whether the property values live in this instance rather than in a store entity. */
    internal open val isDetached: Boolean get() = true

    /** Whether the request body this instance was read from gave the property. */
    infix fun provides(property: KProperty<*>): Boolean = property.name in gapProvided
}
