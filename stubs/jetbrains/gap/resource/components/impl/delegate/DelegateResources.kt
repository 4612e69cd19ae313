// Stand-in for the host REST framework's (GAP) resources over the value of an entity's property: one value (GET gives
// it, POST updates it, its own properties are sub-resources) or the values of a property holding many (GET lists them,
// `{id}` gives one).
package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.HasElement
import jetbrains.youtrack.gaprest.GapAccess
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.GapListing
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty1

/** One value and its sub-resources. */
class SingleValueWithSubResources<T : Any>(private val value: T) : Resource<T>, HasElement, DelegateBasedSubResourceGetter<T> {
    override fun currentElement(): Any? = value.takeIf { GapAccess.isAccessible(it) }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = currentElement() ?: throw NotFoundException()

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: String): Any {
        val current = currentElement() as? Entity ?: throw BadRequestException("${value.javaClass.simpleName} can't be changed")
        (current as? DatabaseEntity)?.assertUpdateAccess()
        current.updateFrom(GapJson.read(body, current.javaClass))
        return current
    }
}

fun <T : Any> singleValueWithSubResources(value: T): SingleValueWithSubResources<T> = SingleValueWithSubResources(value)

@JvmName("singleValueWithSubResourcesOf")
fun <T : Any> T.singleValueWithSubResources(): SingleValueWithSubResources<T> = SingleValueWithSubResources(this)

/** Makes the resource of a property's single value. */
class SingleValueResourceFactory : ReadOnlyResourceFactory<Any, Any?> {
    override fun getSubResourceForEntity(parent: Any, property: KProperty1<Any, Any?>, filter: ((Any, Any?) -> Boolean)?): Any? =
        property.get(parent)?.let { SingleValueWithSubResources(it) } ?: throw NotFoundException()
}

/** The values of the parent's property: GET lists them, `{id}` gives the resource [getElementResource] makes. */
abstract class ReadOnlySequenceWithSubResources<T : Any, E : Any>(private val parent: T, private val property: KProperty1<T, *>) : Resource<E> {
    abstract fun getElementResource(element: E): Any

    @Suppress("UNCHECKED_CAST")
    private fun values(): Sequence<E> = GapListing.valuesOf(property.get(parent)).filterNotNull() as Sequence<E>

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MutableList<Entity> =
        GapListing.page(values(), query, skip, top)

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
        values().firstOrNull { GapListing.idOf(it) == id && GapAccess.isAccessible(it) }?.let { getElementResource(it) }
            ?: throw NotFoundException("Not found by id $id")
}
