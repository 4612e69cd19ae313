// Stand-in for the host REST framework's (gaprest) field access: how the delegated properties of a resource entity read
// and write the fields and links of the store entity it is bound to. A field is found by the property's store name or
// its own name, first as a property of the entity class (so that the entity's own delegates keep both sides of links),
// then among the fields the model knows, and for links, as the only link to the entity type the property shows.
package jetbrains.youtrack.gaprest.db

import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.BadRequestException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndType
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyAccess
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdFieldMeta
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

internal object XdAccess {
    private val none = Any()
    private val properties = ConcurrentHashMap<Pair<Class<*>, String>, Any>()

    fun xd(owner: DelegateProvider<*>): XdEntity = (owner as DatabaseEntity).entity.toXd()

    @Suppress("UNCHECKED_CAST")
    private fun property(xd: XdEntity, name: String): KProperty1<Any, Any?>? = properties.computeIfAbsent(xd.javaClass to name) {
        runCatching {
            xd::class.memberProperties.firstOrNull { it.name == name && it.visibility == KVisibility.PUBLIC }
                ?.also { it.isAccessible = true }
        }.getOrNull() ?: none
    } as? KProperty1<Any, Any?>

    private fun field(entity: Entity, name: String): XdFieldMeta? = XdModel.fieldOf(entity.type, name)

    fun readScalar(owner: DelegateProvider<*>, names: List<String>): Any? {
        val xd = xd(owner)
        names.forEach { name -> property(xd, name)?.let { return it.get(xd) } }
        names.forEach { name ->
            val field = field(xd.entity, name)
            if (field is XdFieldMeta.Property) return if (field.blob) xd.entity.getBlobString(name) else xd.entity.getProperty(name)
        }
        names.forEach { name -> if (name in xd.entity.propertyNames) return xd.entity.getProperty(name) }
        return null
    }

    fun readText(owner: DelegateProvider<*>, names: List<String>): String? {
        val xd = xd(owner)
        names.forEach { name -> property(xd, name)?.let { return it.get(xd) as String? } }
        names.forEach { name ->
            if (field(xd.entity, name) != null || name in xd.entity.propertyNames) {
                return xd.entity.getBlobString(name) ?: xd.entity.getProperty(name) as String?
            }
            xd.entity.getBlobString(name)?.let { return it }
        }
        return null
    }

    fun writeScalar(owner: DelegateProvider<*>, names: List<String>, value: Any?, blob: Boolean = false) {
        val xd = xd(owner)
        names.forEach { name ->
            val property = property(xd, name)
            if (property is KMutableProperty1<Any, Any?>) {
                property.set(xd, coerce(value, property.returnType.classifier))
                return
            }
        }
        names.forEach { name ->
            val field = field(xd.entity, name)
            if (field is XdFieldMeta.Property) {
                when {
                    value == null || value == false -> { xd.entity.deleteProperty(name); xd.entity.deleteBlob(name) }
                    field.blob || (blob && field.type == String::class.java) -> xd.entity.setBlobString(name, value.toString())
                    else -> xd.entity.setProperty(name, coerce(value, field.type.kotlin) as Comparable<*>)
                }
                return
            }
        }
        throw BadRequestException("'${names.last()}' can't be changed")
    }

    fun coerce(value: Any?, type: Any?): Any? = when {
        value !is Number -> value
        type == Int::class -> value.toInt()
        type == Long::class -> value.toLong()
        type == Double::class -> value.toDouble()
        else -> value
    }

    /** The entities of a link: a link property of the entity class, a link the model knows, or the only link to [target]. */
    fun linked(owner: DatabaseEntity, names: List<String>, target: Class<*>?, parent: Boolean): List<Entity> {
        val xd = owner.entity.toXd<XdEntity>()
        names.forEach { name -> property(xd, name)?.let { return entitiesOf(it.get(xd)) } }
        val link = linkField(owner.entity, names, target, parent)
            ?: return names.firstOrNull { it in owner.entity.linkNames }?.let { owner.entity.getLinks(it).toList() }.orEmpty()
        return owner.entity.getLinks(link.name).toList()
    }

    private fun entitiesOf(value: Any?): List<Entity> = when (value) {
        null -> emptyList()
        is XdEntity -> listOf(value.entity)
        is XdQuery<*> -> value.entityIterable.toList()
        is Entity -> listOf(value)
        is Iterable<*> -> value.flatMap { entitiesOf(it) }
        else -> emptyList()
    }

    private fun linkField(entity: Entity, names: List<String>, target: Class<*>?, parent: Boolean): XdFieldMeta.Link? {
        names.forEach { name -> (field(entity, name) as? XdFieldMeta.Link)?.let { return it } }
        val links = XdModel.fieldsOf(entity.type).filterIsInstance<XdFieldMeta.Link>()
        if (parent) links.filter { it.endType == AssociationEndType.ChildEnd }.singleOrNull()?.let { return it }
        val targetXd = target?.let { XodusDatabase.xdClassOf(it) } ?: return null
        return links.filter {
            val linked = it.targetType().javaClass
            linked.isAssignableFrom(targetXd) || targetXd.isAssignableFrom(linked)
        }.singleOrNull()
    }

    /** Sets a single link (null clears it). */
    fun setLink(owner: DatabaseEntity, names: List<String>, target: Entity?, targetClass: Class<*>?, parent: Boolean) {
        val xd = owner.entity.toXd<XdEntity>()
        names.forEach { name ->
            val property = property(xd, name)
            if (property is KMutableProperty1<Any, Any?>) {
                property.set(xd, target?.toXd())
                return
            }
        }
        val link = linkField(owner.entity, names, targetClass, parent)
            ?: throw BadRequestException("'${names.last()}' can't be changed")
        val source = owner.entity
        source.getLink(link.name)?.let { old -> link.oppositeName?.let { old.deleteLink(it, source) } }
        source.setLink(link.name, target)
        if (target != null && link.oppositeName != null) addOpposite(target, link.oppositeName, source)
    }

    /** Makes the link hold exactly [targets]. */
    @Suppress("UNCHECKED_CAST")
    fun setLinks(owner: DatabaseEntity, names: List<String>, targets: List<Entity>, targetClass: Class<*>?) {
        val xd = owner.entity.toXd<XdEntity>()
        names.forEach { name ->
            val query = property(xd, name)?.get(xd)
            if (query is XdMutableQuery<*>) {
                query as XdMutableQuery<XdEntity>
                val wanted = targets.toSet()
                query.entityIterable.toList().filter { it !in wanted }.forEach { query.remove(it.toXd()) }
                val present = query.entityIterable.toSet()
                targets.filter { it !in present }.forEach { query.add(it.toXd()) }
                return
            }
        }
        val link = linkField(owner.entity, names, targetClass, false)
            ?: throw BadRequestException("'${names.last()}' can't be changed")
        val source = owner.entity
        source.getLinks(link.name).toList().filter { it !in targets }.forEach { old ->
            source.deleteLink(link.name, old)
            link.oppositeName?.let { old.deleteLink(it, source) }
        }
        val present = source.getLinks(link.name).toSet()
        targets.filter { it !in present }.forEach { target ->
            source.addLink(link.name, target)
            link.oppositeName?.let { addOpposite(target, it, source) }
        }
    }

    private fun addOpposite(target: Entity, oppositeName: String, source: Entity) {
        val opposite = field(target, oppositeName) as? XdFieldMeta.Link
        val many = opposite?.cardinality == AssociationEndCardinality._0_n || opposite?.cardinality == AssociationEndCardinality._1_n
        if (many) target.addLink(oppositeName, source) else target.setLink(oppositeName, source)
    }

    /** Makes a new entity of the class [childClass] shows and adds it to the owner's children link. */
    @Suppress("UNCHECKED_CAST")
    fun newChild(owner: DatabaseEntity, names: List<String>, childClass: Class<*>): Entity {
        val xd = owner.entity.toXd<XdEntity>()
        val ownType = XodusDatabase.xdClassOf(childClass)?.let { entityTypeOf(it) }?.takeUnless { it.javaClass.isAbstract() }
        names.forEach { name ->
            val query = property(xd, name)?.get(xd)
            if (query is XdMutableQuery<*>) {
                query as XdMutableQuery<XdEntity>
                val child = (ownType ?: query.entityType).new()
                query.add(child)
                return child.entity
            }
        }
        val link = linkField(owner.entity, names, childClass, false)
            ?: throw BadRequestException("'${names.last()}' has no children to add to")
        val child = (ownType ?: link.targetType()).new()
        owner.entity.addLink(link.name, child.entity)
        link.oppositeName?.let { child.entity.setLink(it, owner.entity) }
        return child.entity
    }

    private fun entityTypeOf(xdClass: Class<*>): XdEntityType<*>? =
        runCatching { xdClass.kotlin.companionObjectInstance as? XdEntityType<*> }.getOrNull()

    private fun Class<*>.isAbstract() = java.lang.reflect.Modifier.isAbstract(modifiers)
}

/** A plain property of the store entity, read as the type the builder gave. */
class SimpleAccess(private val type: Class<*>) : PropertyAccess() {
    override fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>): Any? =
        XdAccess.coerce(XdAccess.readScalar(owner, names), type.kotlin)

    override fun write(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>, value: Any?) =
        XdAccess.writeScalar(owner, names, value)
}

/** A long text of the store entity (a blob, or a plain property where the entity keeps it so). */
object TextAccess : PropertyAccess() {
    override fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>): Any? =
        XdAccess.readText(owner, names)

    override fun write(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>, value: Any?) =
        XdAccess.writeScalar(owner, names, value, blob = true)
}
