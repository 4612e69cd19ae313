// Stand-in for the host REST framework's (GAP) resource of a link property: GET gives the linked value, POST links the
// value the body names (doFind finds it).
package jetbrains.gap.resource.components.impl.link

import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.components.impl.HasElement
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

abstract class ChildLink<R : Any, T : Any>(
    private val parent: R,
    private val property: KMutableProperty1<R, T>,
    private val meta: MetaData<R, T>
) : HasElement {
    abstract fun doFind(value: T): T?

    override fun currentElement(): Any? = property.get(parent)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = currentElement() ?: throw NotFoundException()

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: String): Any {
        (parent as? DatabaseEntity)?.assertUpdateAccess()
        @Suppress("UNCHECKED_CAST")
        val value = GapJson.read(body, (property.returnType.classifier as KClass<*>).java) as T
        val found = doFind(value) ?: throw BadRequestException("No such ${property.name}")
        property.set(parent, found)
        return currentElement() ?: found
    }
}
