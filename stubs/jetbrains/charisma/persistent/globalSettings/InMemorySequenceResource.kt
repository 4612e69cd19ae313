// Stand-in for the host REST framework's resource over values kept in memory (charisma.persistent.globalSettings):
// GET lists the values the user may see (filterAll reads the query), `{id}` gives one.
package jetbrains.charisma.persistent.globalSettings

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
import jetbrains.youtrack.gaprest.GapAccess
import jetbrains.youtrack.gaprest.GapListing

abstract class InMemorySequenceResource : Resource<Entity> {
    abstract fun getAll(): Sequence<Entity>

    open fun filterAll(query: String?): Sequence<Entity> = getAll().applySecurity()

    /** The values the user may see. */
    fun <T : Any> Sequence<T>.applySecurity(): Sequence<T> = filter { GapAccess.isAccessible(it) }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MutableList<Entity> =
        GapListing.page(filterAll(query), null, skip, top)

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
        getAll().firstOrNull { it.id == id }?.let { SingleValueWithSubResources(it) } ?: throw NotFoundException("Not found by id $id")
}
