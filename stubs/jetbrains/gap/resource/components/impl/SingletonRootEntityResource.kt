// Stand-in for the host REST framework's (GAP) resource over one entity: GET gives it, POST updates it from the body.
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.gaprest.GapAccess
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass

@JvmDefaultWithoutCompatibility
interface SingletonRootEntityResource<T : Entity> : Resource<T>, HasElement {
    val baseType: KClass<T>

    fun doGet(): T?

    /** Updates the entity from the request body. */
    fun doApply(entity: T): T {
        val current = doGet() ?: throw NotFoundException()
        (current as? DatabaseEntity)?.assertUpdateAccess()
        current.updateFrom(entity)
        return current
    }

    fun assertUpdateAccess() {}

    override fun currentElement(): Any? = doGet()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = doGet()?.takeIf { GapAccess.isAccessible(it) } ?: throw NotFoundException()

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: String): Any {
        assertUpdateAccess()
        return doApply(GapJson.read(body, baseType.java))
    }
}
