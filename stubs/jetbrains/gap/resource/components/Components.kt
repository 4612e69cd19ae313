// Stand-in for the host REST framework's (GAP) resource components: factories of the sub-resource of an entity's
// property, and a root resource over a sequence of values (GET lists them, GET {id} gets one).
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.GapListing
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/** Makes the sub-resource of a read-only property of an entity. */
interface ReadOnlyResourceFactory<T, V> {
    fun getSubResourceForEntity(parent: T, property: KProperty1<T, V>, filter: ((T, Any?) -> Boolean)?): Any?
}

/** Makes the sub-resource of a changeable property of an entity. */
interface ResourceFactory<T, V> {
    fun getSubResourceForEntity(parent: T, property: KMutableProperty1<T, V>, meta: MetaData<T, V>): Any
}

/** A resource over a sequence of values. */
@JvmDefaultWithoutCompatibility
interface SequenceGetter<T : Any> : Resource<T> {
    fun getAll(): Sequence<T>

    fun getElementResource(element: T): Any = SingleValueWithSubResources(element)

    fun getElementById(id: String): T =
        getAll().firstOrNull { (it as? Entity)?.id == id } ?: throw elementNotFound(id)

    fun elementNotFound(id: String): NotFoundException = NotFoundException("Entity not found by id $id")

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MutableList<Entity> =
        GapListing.page(getAll(), query, skip, top)

    @Path("{id}")
    fun getElement(@PathParam("id") id: String): Any = getElementResource(getElementById(id))
}
