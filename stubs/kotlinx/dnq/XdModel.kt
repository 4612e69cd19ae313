// Stand-in for Xodus DNQ's model registry (the maker's library): the entity types, their hierarchy, the metadata of
// their properties and links (taken from the delegates as the entities are built) and the model plugins.
// Each store has its own types (two stores may both have a type of one name); a type asked for by name alone is
// one of the store of the process.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndType
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.EntityMetaDataImpl
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.XdHierarchyNode
import mu.KLogging
import org.reflections.Reflections
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.getExtensionDelegate
import kotlin.reflect.jvm.isAccessible

/** Extends entity types of other modules with the extension properties it lists. */
interface XdModelPlugin {
    val typeExtensions: List<KProperty1<out XdEntity, Any?>>
}

/** What the model knows of one property or link of an entity type. */
sealed class XdFieldMeta(val name: String) {
    class Property(name: String, val type: Class<*>, val required: Boolean, val blob: Boolean) : XdFieldMeta(name)

    class Link(
        name: String,
        val targetType: () -> XdEntityType<*>,
        val cardinality: AssociationEndCardinality,
        val endType: AssociationEndType,
        val onDelete: OnDeletePolicy,
        val onTargetDelete: OnDeletePolicy,
        val oppositeName: String?
    ) : XdFieldMeta(name)
}

object XdModel : KLogging() {
    /** The entity types of one store and the fields of each, by entity type name. */
    private class StoreModel {
        val nodes = ConcurrentHashMap<String, XdHierarchyNode>()
        val fields = ConcurrentHashMap<String, MutableMap<String, XdFieldMeta>>()
    }

    /**
     * Models are kept per store, keyed by the store object, and a null store means
     * TransientEntityStoreImpl.instance; Xodus DNQ's XdModel keeps a single hierarchy of types for
     * the whole process, shared by every store.
     */
    private val models = ConcurrentHashMap<TransientEntityStore, StoreModel>()
    private fun modelOf(store: TransientEntityStore?) = models.computeIfAbsent(store ?: TransientEntityStoreImpl.instance) { StoreModel() }
    private val nodes get() = modelOf(null).nodes
    val plugins: MutableList<XdModelPlugin> = java.util.concurrent.CopyOnWriteArrayList()

    operator fun get(entityType: String): XdHierarchyNode? = nodes[entityType]

    operator fun get(entityType: XdEntityType<*>): XdHierarchyNode? = modelOf(entityType.entityStore).nodes[entityType.entityType]

    fun getOrThrow(entityType: String, store: TransientEntityStore? = null): XdHierarchyNode = modelOf(store).nodes[entityType]
        ?: throw IllegalArgumentException("Entity type $entityType is not registered in XdModel")

    /** The type of the entity, in the model of its store. */
    fun getOrThrow(entity: Entity): XdHierarchyNode = getOrThrow(entity.type, (entity as? TransientEntity)?.store)

    val hierarchy: Map<String, XdHierarchyNode> get() = nodes

    /** Registers the entity type of every entity class found in the given packages. */
    fun scanJavaClasspath(vararg packages: String) {
        Reflections(*packages).getSubTypesOf(XdEntity::class.java)
            .sortedBy { generateSequence(it as Class<*>?) { c -> c.superclass }.count() }
            .forEach { registerClass(it) }
    }

    fun registerClass(entityClass: Class<out XdEntity>) {
        val entityType = entityClass.kotlin.companionObjectInstance as? XdEntityType<*> ?: return
        registerNode(entityType)
    }

    fun registerNode(entityType: XdEntityType<*>): XdHierarchyNode {
        val nodes = modelOf(entityType.entityStore).nodes
        nodes[entityType.entityType]?.let { return it }
        val parentClass = entityType.javaClass.superclass
        val parent = (parentClass.kotlin.companionObjectInstance as? XdEntityType<*>)
            ?.takeIf { XdEntity::class.java.isAssignableFrom(parentClass) }
            ?.let { registerNode(it) }
        val node = XdHierarchyNode(entityType, parent)
        nodes[entityType.entityType] = node
        parent?.children?.add(node)
        // Registering a type here at once adds its metadata to its store and installs the flush
        // checks, and building the prototype then adds its fields; in Xodus DNQ registration only
        // collects the types, and the metadata reaches a store when initMetaData is called for
        // that store.
        val store = entityType.entityStore as? TransientEntityStoreImpl
        val metaData = EntityMetaDataImpl(entityType.entityType, parent?.entityType?.entityType)
        store?.modelMetaData?.addEntityMetaData(metaData)
        if (store != null) installChecks(store)
        metaData.initializer = buildPrototype(entityType)
        return node
    }

    fun registerPlugin(plugin: XdModelPlugin) {
        plugins.add(plugin)
        plugin.typeExtensions.filter { it.extensionReceiverParameter != null }.forEach { property ->
            // building the delegate of an extension property tells the model about it
            property.isAccessible = true
            (property as KProperty1<Any?, Any?>).getExtensionDelegate()
            logger.debug { "Model plugin ${plugin.javaClass.simpleName} extends with ${property.name}" }
        }
    }

    /** Building one entity of a type runs the delegates of all its properties, which tell the model about them. */
    private fun buildPrototype(entityType: XdEntityType<*>): XdEntity? {
        val javaClass = entityType.javaClass
        if (Modifier.isAbstract(javaClass.modifiers)) return null
        return runCatching { javaClass.getConstructor(Entity::class.java).newInstance(PrototypeEntity(entityType.entityType)) }
            .onFailure { logger.debug(it) { "Can't build a prototype of ${entityType.entityType}" } }.getOrNull()
    }

    internal fun registerField(ownerStore: TransientEntityStore?, ownerType: String, meta: XdFieldMeta) {
        val owner = modelOf(ownerStore).fields.computeIfAbsent(ownerType) { ConcurrentHashMap() }
        if (owner.putIfAbsent(meta.name, meta) != null) return
        val node = modelOf(ownerStore).nodes[ownerType] ?: return
        val store = node.entityType.entityStore as? TransientEntityStoreImpl ?: return
        val metaData = store.modelMetaData.getEntityMetaData(ownerType) as? EntityMetaDataImpl ?: return
        when (meta) {
            is XdFieldMeta.Property -> metaData.addProperty(meta.name, meta.type, meta.blob)
            is XdFieldMeta.Link -> metaData.addAssociationEnd(store.modelMetaData, meta.name, lazy { meta.targetType().entityType },
                meta.cardinality, meta.endType,
                if (meta.oppositeName == null) AssociationType.Directed else AssociationType.Undirected, meta.oppositeName)
        }
    }

    /** The fields of a type and of its parents. */
    fun fieldsOf(entityType: String, store: TransientEntityStore? = null): List<XdFieldMeta> = modelOf(store).let { model ->
        generateSequence(model.nodes[entityType]) { it.parentNode }.flatMap { model.fields[it.entityType.entityType]?.values.orEmpty() }.toList()
    }

    fun fieldOf(entityType: String, name: String, store: TransientEntityStore? = null): XdFieldMeta? =
        fieldsOf(entityType, store).firstOrNull { it.name == name }

    /** The entity type that a link of the type leads to. */
    fun targetTypeOf(entityType: XdEntityType<*>, linkName: String): XdEntityType<*> =
        (fieldOf(entityType.entityType, linkName, entityType.entityStore) as? XdFieldMeta.Link)?.targetType?.invoke()
            ?: throw IllegalArgumentException("${entityType.entityType} has no link $linkName")

    fun typeAndSubtypes(entityType: String, store: TransientEntityStore? = null): List<String> {
        val node = modelOf(store).nodes[entityType] ?: return listOf(entityType)
        return listOf(entityType) + node.children.flatMap { typeAndSubtypes(it.entityType.entityType, store) }
    }

    internal fun entitiesOf(store: TransientEntityStore, entityType: String): Sequence<Entity> {
        val impl = store as TransientEntityStoreImpl
        return impl.queryEngine.entitiesOfType(entityType)
    }

    /**
     * Removes an entity: its children are removed; a link with the CASCADE delete policy removes its targets;
     * the links of other entities to it are cleared, or remove those entities when their target delete policy is CASCADE.
     */
    fun deleteEntity(entity: Entity) {
        val transientEntity = entity as TransientEntity
        if (transientEntity.isRemoved) return
        val type = entity.type
        val own = fieldsOf(type, transientEntity.store).filterIsInstance<XdFieldMeta.Link>()
        val toDelete = LinkedHashSet<Entity>()
        own.forEach { link ->
            val targets = entity.getLinks(link.name).toList()
            if (link.endType == AssociationEndType.ParentEnd || link.onDelete == OnDeletePolicy.CASCADE) {
                toDelete.addAll(targets)
            } else if (link.oppositeName != null) {
                targets.forEach { it.deleteLink(link.oppositeName, entity) }
            }
        }
        incomingLinks(entity).forEach { (source, linkName) ->
            val policy = (fieldOf(source.type, linkName, transientEntity.store) as? XdFieldMeta.Link)?.onTargetDelete
            // The delete policies act at once, inside this call: a CASCADE source is removed right
            // after this entity, and FAIL throws from deleteEntity itself; Xodus DNQ applies
            // on-delete policies when the transaction is flushed and reports a FAIL there.
            when (policy) {
                OnDeletePolicy.CASCADE -> toDelete.add(source)
                is OnDeletePolicy.FAIL_PER_TYPE, OnDeletePolicy.FAIL ->
                    throw DataIntegrityViolationException("${source.type} ${source.id} refers to ${entity.type} ${entity.id} by $linkName", source)
                else -> source.deleteLink(linkName, entity)
            }
        }
        entity.delete()
        toDelete.forEach { if (!(it as TransientEntity).isRemoved) it.toXd<XdEntity>().delete() }
    }

    private fun incomingLinks(entity: Entity): List<Pair<Entity, String>> {
        val store = (entity as TransientEntity).store as TransientEntityStoreImpl
        return modelOf(store).nodes.keys.flatMap { type -> store.queryEngine.entitiesOfType(type).toList() }
            .flatMap { source -> source.linkNames.filter { name -> source.getLinks(name).contains(entity) }.map { source to it } }
    }

    /** Constraints checked by the store before a flush: required fields, composite indices and `beforeFlush`. */
    private fun installChecks(store: TransientEntityStoreImpl) {
        if (store.flushChecks.any { it is ModelChecks }) return
        store.flushChecks.add(ModelChecks)
    }

    private object ModelChecks : com.jetbrains.teamsys.dnq.database.FlushCheck {
        override fun check(entity: TransientEntity, changeType: EntityChangeType): DataIntegrityViolationException? {
            if (changeType == EntityChangeType.REMOVE) return null
            val node = modelOf(entity.store).nodes[entity.type] ?: return null
            fieldsOf(entity.type, entity.store).forEach { field ->
                val missing = when (field) {
                    is XdFieldMeta.Property -> field.required &&
                        (if (field.blob) entity.getBlobString(field.name) == null else entity.getProperty(field.name) == null)
                    is XdFieldMeta.Link -> (field.cardinality == AssociationEndCardinality._1 ||
                        field.cardinality == AssociationEndCardinality._1_n) && entity.getLink(field.name) == null
                }
                if (missing) {
                    return DataIntegrityViolationException("${field.name} is required for ${entity.type}", entity)
                }
            }
            val xdEntity = node.entityType.wrap(entity)
            generateSequence(node) { it.parentNode }.forEach { typeNode ->
                (typeNode.entityType as? XdNaturalEntityType<XdEntity>)?.compositeIndices?.forEach { index ->
                    val values = index.map { it.get(xdEntity) }
                    val duplicate = typeNode.entityType.all().asSequence()
                        .any { other -> other != xdEntity && index.map { it.get(other) } == values }
                    if (duplicate) {
                        return DataIntegrityViolationException(
                            "${entity.type}: ${index.joinToString { it.name }} must be unique, ${values.joinToString()} is taken", entity)
                    }
                }
            }
            return try {
                xdEntity.beforeFlush()
                null
            } catch (e: DataIntegrityViolationException) {
                e
            }
        }
    }
}

/** An entity that is in no store: the prototypes that tell the model about the fields are built on it. */
private class PrototypeEntity(private val entityType: String) : Entity {
    override fun getId() = jetbrains.exodus.entitystore.PersistentEntityId(-1, -1)
    override fun getType() = entityType
    override fun toIdString() = "-1--1"
    override fun getProperty(propertyName: String): Comparable<*>? = null
    override fun setProperty(propertyName: String, value: Comparable<*>) = false
    override fun deleteProperty(propertyName: String) = false
    override fun getPropertyNames(): List<String> = emptyList()
    override fun getBlobString(blobName: String): String? = null
    override fun setBlobString(blobName: String, blobString: String) = false
    override fun getBlob(blobName: String): java.io.InputStream? = null
    override fun setBlob(blobName: String, blob: java.io.InputStream) {}
    override fun getBlobSize(blobName: String) = -1L
    override fun deleteBlob(blobName: String) = false
    override fun getLink(linkName: String): Entity? = null
    override fun setLink(linkName: String, target: Entity?) = false
    override fun addLink(linkName: String, target: Entity) = false
    override fun deleteLink(linkName: String, target: Entity) = false
    override fun deleteLinks(linkName: String) {}
    override fun getLinks(linkName: String) = com.jetbrains.teamsys.dnq.database.EntityIterableImpl.EMPTY
    override fun getLinkNames(): List<String> = emptyList()
    override fun delete() = false
    override fun compareTo(other: Entity) = 0
}
