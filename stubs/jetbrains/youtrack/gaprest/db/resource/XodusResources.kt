// Stand-in for the host REST framework's (gaprest) resources over store entities: the entities of a type (a root
// resource: GET lists, POST creates, `{id}` gives one with GET/POST/DELETE and its sub-resources) and the children of
// an entity's link (GET lists, POST adds a child, `{id}` gives one). The access hooks the module overrides are called.
package jetbrains.youtrack.gaprest.db.resource

import java.lang.reflect.ParameterizedType
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.entity.DefaultElementResource
import jetbrains.gap.resource.components.impl.entity.EntitySequenceResource
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.gap.resource.metadata.GapDelegateBase
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.GapAccess
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.GapListing
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XdAccess
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.CustomFindableDatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import jetbrains.gap.resource.Entity as ResourceEntity

/** The entities of [entityType], shown as the resource class among the type arguments of the subclass. */
abstract class XodusRootEntitySequenceResource<A, B>(
    private val storeProvider: Any?,
    private val entityType: XdEntityType<*>,
    private val securityFilter: (Any?) -> Boolean = defaultSecurityFilter
) : EntitySequenceResource<DatabaseEntity>, Resource<B> {

    private val elementClass: Class<out DatabaseEntity> by lazy { elementClassOf(javaClass) }

    open fun getAll(): Sequence<DatabaseEntity> = entityType.all().asSequence().map { wrap(it.entity) }

    open fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(elementClass, entity)

    open fun filterAll(query: String?): Sequence<DatabaseEntity> = applySecurity(getAll()).filter { GapJson.matchesQuery(it, query) }

    fun applySecurity(entities: Sequence<DatabaseEntity>): Sequence<DatabaseEntity> = entities.filter(securityFilter)

    /** The resource of the entity of the id. */
    open fun getElementById(id: String): Any {
        val entity = XodusDatabase.findEntity(id)?.takeIf { it.type in XdModel.typeAndSubtypes(entityType.entityType) }
            ?: throw elementNotFound(id)
        val element = wrap(entity)
        if (!securityFilter(element)) throw elementNotFound(id)
        return getElementResource(element)
    }

    open fun getElementResource(element: DatabaseEntity): Any = DefaultElementResource(element, this)

    override fun assertDeleteAccess(entity: DatabaseEntity?) {
        val allowed = (entity as? CustomFindableDatabaseEntity<*>)?.canDelete() ?: entity?.canUpdate() ?: true
        if (!allowed) throw ForbiddenException("You have no permission to delete ${elementClass.simpleName} ${entity?.id}")
    }

    override fun doDelete(entity: DatabaseEntity) = entity.entity.toXd<XdEntity>().delete()

    fun elementNotFound(id: String): NotFoundException = NotFoundException("${elementClass.simpleName} not found by id $id")

    open fun assertCreateAccess() = assertUpdateAccess()

    /** Creates an entity of the type from the request body: its parent link first, then its updateFrom. */
    open fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        val created = wrap(entityType.new().entity)
        GapCreate.applyParentLinks(created, entity)
        created.updateFrom(entity)
        return created
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MutableList<ResourceEntity> {
        assertAccess()
        return GapListing.page(filterAll(query), null, skip, top)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        assertCreateAccess()
        return doCreate(GapJson.read(body, elementClass))
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any {
        assertAccess()
        return getElementById(id)
    }

    private fun elementClassOf(type: Class<*>): Class<out DatabaseEntity> {
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            val generic = current.genericSuperclass
            if (generic is ParameterizedType) {
                generic.actualTypeArguments
                    .mapNotNull { (it as? Class<*>) ?: ((it as? ParameterizedType)?.rawType as? Class<*>) }
                    .firstOrNull { DatabaseEntity::class.java.isAssignableFrom(it) }
                    ?.let {
                        @Suppress("UNCHECKED_CAST")
                        return it as Class<out DatabaseEntity>
                    }
            }
            current = current.superclass
        }
        return DatabaseEntity::class.java
    }
}

/** The children of [parent] in [property]. */
open class XodusChildEntitySequenceResource<R : Any, C : Any>(
    private val parent: R,
    private val property: KMutableProperty1<R, out Collection<C>?>,
    private val meta: MetaData<R, out Collection<C>?>
) : EntitySequenceResource<C>, Resource<C> {

    val all: Sequence<C> get() = property.get(parent).orEmpty().asSequence()

    private val elementClass: Class<*> by lazy {
        (property.returnType.arguments.firstOrNull()?.type?.classifier as? KClass<*>)?.java ?: DatabaseEntity::class.java
    }

    open fun filterAll(query: String?): Sequence<C> = all.filter { GapAccess.isAccessible(it) && GapJson.matchesQuery(it, query) }

    /** Adds a child made from the request body. */
    @Suppress("UNCHECKED_CAST")
    open fun doCreate(entity: C): C {
        val names = GapCreate.delegateOf(parent, property)?.names(property) ?: listOf(property.name)
        val created = XodusDatabase.wrap(elementClass, XdAccess.newChild(parent as DatabaseEntity, names, elementClass)) as C
        (created as ResourceEntity).updateFrom(entity as ResourceEntity)
        return created
    }

    override fun assertUpdateAccess() {
        (parent as? DatabaseEntity)?.assertUpdateAccess()
    }

    override fun assertDeleteAccess(entity: C?) = assertUpdateAccess()

    override fun doDelete(entity: C) = (entity as DatabaseEntity).entity.toXd<XdEntity>().delete()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MutableList<ResourceEntity> {
        assertAccess()
        return GapListing.page(filterAll(query), null, skip, top)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        assertUpdateAccess()
        @Suppress("UNCHECKED_CAST")
        return doCreate(GapJson.read(body, elementClass) as C)
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any {
        assertAccess()
        val element = all.firstOrNull { GapListing.idOf(it) == id && GapAccess.isAccessible(it) } ?: throw NotFoundException("Not found by id $id")
        return DefaultElementResource(element, this)
    }
}

/** Makes the resource of the children in a property. */
open class ChildEntitySequenceResourceFactory<R, C : Any>(private val type: Class<C>) : ResourceFactory<R, Collection<C>> {
    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: R, property: KMutableProperty1<R, Collection<C>>, meta: MetaData<R, Collection<C>>): Any =
        XodusChildEntitySequenceResource(parent as Any, property as KMutableProperty1<Any, Collection<C>>, meta as MetaData<Any, Collection<C>>)
}

/** Makes the resource of a link property: POST links the stored entity the body refers to. */
class ChildLinkResourceFactory<R> : ResourceFactory<R, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: R, property: KMutableProperty1<R, Any?>, meta: MetaData<R, Any?>): Any =
        object : ChildLink<Any, Any>(parent as Any, property as KMutableProperty1<Any, Any>, meta as MetaData<Any, Any>) {
            override fun doFind(value: Any): Any? = (value as? DatabaseEntity)?.let { XodusDatabase.find(it, it.javaClass) }
        }
}

/** What creating an entity from a request body takes besides its updateFrom. */
internal object GapCreate {
    @Suppress("UNCHECKED_CAST")
    fun delegateOf(owner: Any, property: KProperty1<*, *>): GapDelegateBase? = runCatching {
        property.isAccessible = true
        (property as KProperty1<Any, *>).getDelegate(owner) as? GapDelegateBase
    }.getOrNull()

    /** Sets the parent links the body gives, so that the new entity is a child before its updateFrom runs. */
    fun applyParentLinks(created: DatabaseEntity, that: DatabaseEntity) {
        created::class.memberProperties.filter { it.name in that.gapProvided }.forEach { property ->
            val delegate = delegateOf(created, property) ?: return@forEach
            if (delegate.access.isParentLink) delegate.write(created, property, that.gapValues[property.name])
        }
    }
}
