// Stand-in for the host REST framework's (GAP) resources over entities: a sequence of entities (GET lists them with
// query, $skip and $top; POST creates one from the body; `{id}` gives one) and the resource of one element of it
// (GET gives it, POST updates it from the body, DELETE deletes it), each calling the access hooks the module overrides.
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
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
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.HasElement
import jetbrains.youtrack.gaprest.GapAccess
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.GapListing
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

/** The access hooks and the deletion of a sequence of entities. */
@JvmDefaultWithoutCompatibility
interface EntitySequenceResource<T : Any> {
    fun assertAccess() {}

    fun assertUpdateAccess() {}

    fun assertDeleteAccess(entity: T?) = assertUpdateAccess()

    fun doDelete(entity: T) = (entity as DatabaseEntity).entity.toXd<XdEntity>().delete()
}

/** A sequence of entities that the module lists, creates (doApply) and deletes itself. */
@JvmDefaultWithoutCompatibility
interface RootEntitySequenceResource<T : Entity> : EntitySequenceResource<T>, Resource<T> {
    val baseType: KClass<T>

    fun getAll(): Sequence<T>

    fun filterAll(query: String?): Sequence<T> = getAll()

    /** Creates an entity from the request body. */
    fun doApply(entity: T): T

    override fun doDelete(entity: T)

    fun getElementResource(element: T): Any = DefaultElementResource(element, this)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MutableList<Entity> {
        assertAccess()
        return GapListing.page(filterAll(query), query, skip, top)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        assertUpdateAccess()
        return doApply(GapJson.read(body, baseType.java))
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any {
        assertAccess()
        val element = getAll().firstOrNull { it.id == id && GapAccess.isAccessible(it) } ?: throw NotFoundException("Not found by id $id")
        return getElementResource(element)
    }
}

/** One element of a sequence of entities. */
open class RootSequenceElementResource<T : Any>(private val value: T, private val owner: EntitySequenceResource<T>) : HasElement {
    override fun currentElement(): Any? = value

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any {
        owner.assertAccess()
        return value
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: String): Any {
        owner.assertUpdateAccess()
        (value as? DatabaseEntity)?.assertUpdateAccess()
        (value as Entity).updateFrom(GapJson.read(body, value.javaClass))
        return value
    }

    @DELETE
    fun delete() {
        owner.assertDeleteAccess(value)
        owner.doDelete(value)
    }
}

/** One element of a sequence of entities, with the sub-resources of its properties. */
class DefaultElementResource<T : Any>(value: T, owner: EntitySequenceResource<T>) :
    RootSequenceElementResource<T>(value, owner), DelegateBasedSubResourceGetter<T>
