// Stand-in for the Xodus model metadata: entity types with their supertypes, properties and association ends.
// The in-memory store's model (kotlinx.dnq.XdModel) fills it from the entity delegates; modules may add associations.
package jetbrains.exodus.query.metadata

import java.util.concurrent.ConcurrentHashMap

enum class PropertyType { PRIMITIVE, TEXT, BLOB }

enum class AssociationEndCardinality {
    _0_1, _1, _0_n, _1_n;

    val isMultiple: Boolean get() = this == _0_n || this == _1_n
}

enum class AssociationEndType { ParentEnd, ChildEnd, DirectedAssociationEnd, UndirectedAssociationEnd }

enum class AssociationType { Directed, Undirected, Aggregation }

interface ModelMetaData {
    fun getEntityMetaData(typeName: String): EntityMetaData?

    val entitiesMetaData: Iterable<EntityMetaData>
}

interface EntityMetaData {
    val type: String

    val superType: String?

    fun getPropertyMetaData(name: String): PropertyMetaData?

    fun getAssociationEndMetaData(name: String): AssociationEndMetaData?

    val associationEndsMetaData: Collection<AssociationEndMetaData>

    /** An instance of the class the entities of the type are built with (its static side reaches the type's methods). */
    val initializer: Any?
}

class AssociationEndMetaData(
    val name: String,
    private val entityMetaDataOf: (String) -> EntityMetaData,
    private val oppositeType: Lazy<String>,
    val cardinality: AssociationEndCardinality,
    val associationEndType: AssociationEndType,
    val associationMetaData: AssociationMetaData,
    /** The name of the other end, for a two-sided association whose ends are registered apart. */
    val oppositeName: String? = null
) {
    val oppositeEntityMetaData: EntityMetaData get() = entityMetaDataOf(oppositeType.value)
}

class AssociationMetaData(val type: AssociationType) {
    val ends = mutableListOf<AssociationEndMetaData>()

    /** The other end of a two-sided association; a directed association has one end, which is its own opposite. */
    fun getOppositeEnd(end: AssociationEndMetaData): AssociationEndMetaData = ends.firstOrNull { it !== end }
        ?: end.oppositeName?.let { end.oppositeEntityMetaData.getAssociationEndMetaData(it) } ?: end
}

class EntityMetaDataImpl(override val type: String, override val superType: String?) : EntityMetaData {
    override var initializer: Any? = null

    private val properties = ConcurrentHashMap<String, PropertyMetaData>()
    private val associationEnds = ConcurrentHashMap<String, AssociationEndMetaData>()
    internal var model: ModelMetaDataImpl? = null

    private val parent: EntityMetaData? get() = superType?.let { model?.getEntityMetaData(it) }

    override fun getPropertyMetaData(name: String): PropertyMetaData? = properties[name] ?: parent?.getPropertyMetaData(name)

    override fun getAssociationEndMetaData(name: String): AssociationEndMetaData? =
        associationEnds[name] ?: parent?.getAssociationEndMetaData(name)

    override val associationEndsMetaData: Collection<AssociationEndMetaData>
        get() = associationEnds.values + parent?.associationEndsMetaData.orEmpty()

    fun addProperty(name: String, valueClass: Class<*>, blob: Boolean) {
        val typeName = valueClass.kotlin.javaObjectType.simpleName
        properties[name] = SimplePropertyMetaDataImpl(name, typeName,
            if (blob) PropertyType.TEXT else PropertyType.PRIMITIVE)
    }

    internal fun addAssociationEnd(end: AssociationEndMetaData) {
        associationEnds[end.name] = end
    }

    fun addAssociationEnd(model: ModelMetaDataImpl, name: String, oppositeType: Lazy<String>, cardinality: AssociationEndCardinality,
                          endType: AssociationEndType, associationType: AssociationType, oppositeName: String?) {
        val association = AssociationMetaData(associationType)
        val end = AssociationEndMetaData(name, { model.getEntityMetaData(it) ?: EntityMetaDataImpl(it, null) },
            oppositeType, cardinality, endType, association, oppositeName)
        association.ends.add(end)
        addAssociationEnd(end)
    }
}

class ModelMetaDataImpl : ModelMetaData {
    private val entities = ConcurrentHashMap<String, EntityMetaDataImpl>()

    override fun getEntityMetaData(typeName: String): EntityMetaData? = entities[typeName]

    override val entitiesMetaData: Iterable<EntityMetaData> get() = entities.values

    fun addEntityMetaData(entityMetaData: EntityMetaDataImpl) {
        entityMetaData.model = this
        entities.putIfAbsent(entityMetaData.type, entityMetaData)
    }

    /** The type and every type below it. */
    fun getSubTypes(typeName: String): List<String> =
        listOf(typeName) + entities.values.filter { it.superType == typeName }.flatMap { getSubTypes(it.type) }

    fun hasAssociation(sourceEntityName: String, targetEntityName: String, sourceName: String): Boolean =
        entities[sourceEntityName]?.getAssociationEndMetaData(sourceName)?.oppositeEntityMetaData?.type == targetEntityName

    /** Adds an association between two entity types; a directed one has only its source end. */
    fun addAssociation(sourceEntityName: String, targetEntityName: String, type: AssociationType,
                       sourceName: String, sourceCardinality: AssociationEndCardinality,
                       sourceCascadeDelete: Boolean, sourceClearOnDelete: Boolean,
                       sourceTargetCascadeDelete: Boolean, sourceTargetClearOnDelete: Boolean,
                       targetName: String?, targetCardinality: AssociationEndCardinality?,
                       targetCascadeDelete: Boolean, targetClearOnDelete: Boolean,
                       targetTargetCascadeDelete: Boolean, targetTargetClearOnDelete: Boolean): AssociationMetaData {
        val association = AssociationMetaData(type)
        val source = entity(sourceEntityName)
        val endType = if (type == AssociationType.Directed) AssociationEndType.DirectedAssociationEnd
        else AssociationEndType.UndirectedAssociationEnd
        // The cascade-delete and clear-on-delete arguments are dropped here: in this stub an
        // association end keeps no such flags, unlike Xodus, whose association end metadata
        // carries cascade-delete, clear-on-delete and their target-side counterparts.
        val sourceEnd = AssociationEndMetaData(sourceName, { getEntityMetaData(it) ?: entity(it) },
            lazyOf(targetEntityName), sourceCardinality, endType, association)
        association.ends.add(sourceEnd)
        source.addAssociationEnd(sourceEnd)
        if (type != AssociationType.Directed && targetName != null && targetCardinality != null) {
            val targetEnd = AssociationEndMetaData(targetName, { getEntityMetaData(it) ?: entity(it) },
                lazyOf(sourceEntityName), targetCardinality, endType, association)
            association.ends.add(targetEnd)
            entity(targetEntityName).addAssociationEnd(targetEnd)
        }
        return association
    }

    private fun entity(name: String) = entities.getOrPut(name) { EntityMetaDataImpl(name, null).also { it.model = this } }
}
