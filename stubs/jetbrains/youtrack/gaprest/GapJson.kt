// Stand-in for the host REST framework's (gaprest) JSON form of resource entities. An entity is written with `$type`,
// its id and the properties the request's `fields` parameter names (`fields=id,name,entries(id,name)`), or by default
// its scalar properties; nested entities are written the same way; values the user may not see are left out.
// A request body is read into an instance not bound to the store that remembers which properties it gave; when it gives
// a property the class computes itself (an open getter), the instance is of a subclass whose getter gives the body's value.
package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.GapDelegateBase
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.gaprest.filters.gapRequest
import kotlinx.dnq.XdEnumEntity
import mu.KLogging
import org.springframework.cglib.proxy.Enhancer
import org.springframework.cglib.proxy.MethodInterceptor
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

/** The fields of an entity a request asks for, each with the fields of its own value (null: the default ones). */
class FieldSpec(val fields: Map<String, FieldSpec?>) {
    companion object {
        fun parse(text: String?): FieldSpec? {
            if (text.isNullOrBlank()) return null
            var position = 0
            fun list(): FieldSpec {
                val fields = LinkedHashMap<String, FieldSpec?>()
                while (position < text.length && text[position] != ')') {
                    val start = position
                    while (position < text.length && text[position] !in ",()") position++
                    val name = text.substring(start, position).trim()
                    var nested: FieldSpec? = null
                    if (position < text.length && text[position] == '(') {
                        position++
                        nested = list()
                        position++
                    }
                    if (name.isNotEmpty()) fields[name] = nested
                    if (position < text.length && text[position] == ',') position++
                }
                return FieldSpec(fields)
            }
            return list()
        }
    }
}

/** Whether the current user may see a value: its own isAccessible hook decides. */
object GapAccess {
    private val hooks = ConcurrentHashMap<Class<*>, Any>()
    private val none = Any()

    fun isAccessible(value: Any): Boolean = when (value) {
        is Entity -> value.isAccessible()
        is DelegateProvider<*> -> (hookOf(value.javaClass)?.invoke(value) as? Boolean) ?: true
        else -> true
    }

    private fun hookOf(type: Class<*>): Method? = hooks.computeIfAbsent(type) {
        generateSequence(type) { it.superclass }.firstNotNullOfOrNull { c ->
            c.declaredMethods.firstOrNull { it.name == "isAccessible" && it.parameterCount == 0 && it.returnType == Boolean::class.javaPrimitiveType }
        }?.also { it.isAccessible = true } ?: none
    } as? Method
}

object GapJson : KLogging() {
    val mapper = ObjectMapper()
    private val nodes = JsonNodeFactory.instance

    /** The fields parameter of the current request. */
    fun currentFields(): FieldSpec? = FieldSpec.parse(gapRequest?.getParameter("fields"))

    fun write(value: Any?, fields: FieldSpec? = currentFields()): JsonNode = valueNode(value, fields)

    private fun valueNode(value: Any?, fields: FieldSpec?): JsonNode = when (value) {
        null -> nodes.nullNode()
        is JsonNode -> value
        is String -> nodes.textNode(value)
        is Char -> nodes.textNode(value.toString())
        is Boolean -> nodes.booleanNode(value)
        is Int -> nodes.numberNode(value)
        is Long -> nodes.numberNode(value)
        is Short -> nodes.numberNode(value)
        is Byte -> nodes.numberNode(value)
        is Double -> nodes.numberNode(value)
        is Float -> nodes.numberNode(value)
        is Enum<*> -> nodes.textNode(value.name)
        is DelegateProvider<*> -> entityNode(value, fields) ?: nodes.nullNode()
        is Map<*, *> -> nodes.objectNode().also { node -> value.forEach { (k, v) -> node.set<JsonNode>(k.toString(), valueNode(v, null)) } }
        is Iterable<*> -> arrayNode(value.asSequence(), fields)
        is Sequence<*> -> arrayNode(value, fields)
        is Array<*> -> arrayNode(value.asSequence(), fields)
        else -> runCatching { mapper.valueToTree<JsonNode>(value) }.getOrElse { nodes.textNode(value.toString()) }
    }

    private fun arrayNode(values: Sequence<*>, fields: FieldSpec?): JsonNode = nodes.arrayNode().also { array ->
        values.filter { it == null || it !is DelegateProvider<*> || GapAccess.isAccessible(it) }.forEach { array.add(valueNode(it, fields)) }
    }

    private fun entityNode(entity: DelegateProvider<*>, fields: FieldSpec?): ObjectNode? {
        if (!GapAccess.isAccessible(entity)) return null
        val node = nodes.objectNode()
        val described = describe(entity.javaClass)
        if (entity is Entity) {
            if ((fields == null || "id" in fields.fields) && entity.id.isNotEmpty()) node.put("id", entity.id)
        }
        node.put("\$type", (entity as? Entity)?.`$type` ?: entity.javaClass.simpleName)
        val selected = if (fields == null) described.filter { it.scalar } else fields.fields.keys.mapNotNull { name -> described.firstOrNull { it.name == name } }
        selected.forEach { field ->
            val value = try {
                field.get(entity)
            } catch (e: Throwable) {
                logger.warn(e) { "Can't read ${entity.javaClass.simpleName}.${field.name}" }
                null
            }
            node.set<JsonNode>(field.name, valueNode(value, fields?.fields?.get(field.name)))
        }
        return node
    }

    private class Field(val name: String, val scalar: Boolean, val get: (Any) -> Any?)

    private val descriptions = ConcurrentHashMap<Class<*>, List<Field>>()

    private val frameworkFunctions: Set<String> by lazy {
        listOf(DatabaseEntity::class, EnumXdEntity::class, jetbrains.youtrack.gaprest.util.SingletonEntity::class,
            jetbrains.charisma.persistent.visibility.SharingSettings::class,
            jetbrains.charisma.persistent.sortOrder.EntityInDatabaseEnabledOrder::class
        ).flatMap { c -> c.memberFunctions.map { it.name } }.toSet()
    }

    private val frameworkProperties = setOf("xdEntity", "entity", "id", "\$type")

    /** The properties of an entity class that can be written: public, not ignored for JSON, not the framework's own. */
    private fun describe(type: Class<*>): List<Field> = descriptions.computeIfAbsent(type) {
        runCatching {
            val kClass = type.kotlin
            val entity = Entity::class.java.isAssignableFrom(type)
            val properties = kClass.memberProperties
                .filter { it.visibility == KVisibility.PUBLIC && !(entity && it.name in frameworkProperties) && !ignored(it) }
                .map { property ->
                    property.isAccessible = true
                    Field(property.name, isScalar(property.returnType)) { property.getter.call(it) }
                }
            val names = properties.map { it.name }.toSet()
            val getters = kClass.memberFunctions
                .filter {
                    it.visibility == KVisibility.PUBLIC && it.parameters.size == 1 && it.extensionReceiverParameter == null &&
                        (it.name.matches(Regex("get[A-Z].*")) || it.name.matches(Regex("is[A-Z].*"))) &&
                        it.returnType.classifier != Unit::class && it.name !in frameworkFunctions
                }
                .mapNotNull { function ->
                    val name = if (function.name.startsWith("get")) function.name.removePrefix("get").replaceFirstChar { it.lowercase() } else function.name
                    if (name in names || (entity && name in frameworkProperties)) return@mapNotNull null
                    function.isAccessible = true
                    Field(name, isScalar(function.returnType)) { function.call(it) }
                }
            val enumName = if (type.isEnumWrapper() && "name" !in names) {
                listOf(Field("name", true) { (it as EnumXdEntity).xdEntity.let { xd -> (xd as? XdEnumEntity)?.name } })
            } else emptyList()
            enumName + properties + getters
        }.getOrElse {
            logger.warn(it) { "Can't describe ${type.name}" }
            emptyList()
        }
    }

    private fun Class<*>.isEnumWrapper() = EnumXdEntity::class.java.isAssignableFrom(this)

    private fun ignored(property: KProperty1<*, *>): Boolean =
        property.annotations.any { it is JsonIgnore } || property.getter.annotations.any { it is JsonIgnore } ||
            property.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) == true ||
            property.javaField?.isAnnotationPresent(JsonIgnore::class.java) == true

    private val scalarTypes = setOf<KClass<*>>(String::class, Boolean::class, Int::class, Long::class, Short::class, Byte::class,
        Double::class, Float::class, Char::class)

    private fun isScalar(type: KType): Boolean {
        val classifier = type.classifier as? KClass<*> ?: return false
        if (classifier in scalarTypes || classifier.java.isEnum) return true
        if (Iterable::class.java.isAssignableFrom(classifier.java)) {
            return (type.arguments.firstOrNull()?.type?.classifier as? KClass<*>) in scalarTypes
        }
        return false
    }

    /** Whether the entity's name or title contains the query (entities with neither always match). */
    fun matchesQuery(entity: Any?, query: String?): Boolean {
        if (query.isNullOrBlank() || entity == null) return true
        val field = describe(entity.javaClass).firstOrNull { it.name == "name" } ?: describe(entity.javaClass).firstOrNull { it.name == "title" }
            ?: return true
        return (runCatching { field.get(entity) }.getOrNull() as? String)?.contains(query.trim(), ignoreCase = true) == true
    }

    // --- reading

    fun <T> read(body: String, type: Class<T>): T {
        val node = try {
            mapper.readTree(body.ifBlank { "{}" })
        } catch (e: Exception) {
            throw BadRequestException("Can't parse the request body: ${e.message}")
        }
        @Suppress("UNCHECKED_CAST")
        return readEntity(node, type) as T
    }

    fun readEntity(node: JsonNode, type: Class<*>): DelegateProvider<*> {
        if (!node.isObject) throw BadRequestException("A JSON object is expected for ${type.simpleName}")
        val plain = XodusDatabase.instantiate(type, node.get("\$type")?.asText())
        val properties = plain::class.memberProperties.associateBy { it.name }
        val computed = node.fieldNames().asSequence().mapNotNull { properties[it] }
            .filter { isComputed(it) && !(plain is Entity && it.name in frameworkProperties) }.toList()
        val instance = withBodyGetters(plain, computed)
        node.fields().forEach { (name, value) ->
            if (name == "\$type") return@forEach
            instance.gapProvided += name
            val property = properties[name]
            if (property == null || (instance is Entity && name in frameworkProperties)) {
                if (name == "id") instance.gapValues[name] = value.asText()
                return@forEach
            }
            val converted = convert(value, property.returnType)
            instance.gapValues[name] = converted
            if (!isGapDelegated(property) && property !in computed) setPlain(instance, property, converted)
        }
        return instance
    }

    private fun isComputed(property: KProperty1<*, *>): Boolean = property !is KMutableProperty1<*, *> && property.javaField == null &&
        property.javaGetter?.let { !Modifier.isFinal(it.modifiers) } == true

    /** The instance, or one of a subclass whose getters of the [computed] properties give the body's values. */
    private fun withBodyGetters(instance: DelegateProvider<*>, computed: List<KProperty1<*, *>>): DelegateProvider<*> {
        if (computed.isEmpty()) return instance
        val getters = computed.associate { it.javaGetter!!.name to it.name }
        return runCatching {
            Enhancer().apply {
                setSuperclass(instance.javaClass)
                setCallback(MethodInterceptor { self, method, args, proxy ->
                    val name = getters[method.name]
                    if (name != null && args.isEmpty()) (self as DelegateProvider<*>).gapValues[name] else proxy.invokeSuper(self, args)
                })
            }.create() as DelegateProvider<*>
        }.getOrElse {
            logger.warn(it) { "Can't give the body's ${getters.values} of ${instance.javaClass.simpleName}" }
            instance
        }
    }

    private fun isGapDelegated(property: KProperty1<*, *>): Boolean =
        property.javaField?.let { GapDelegateBase::class.java.isAssignableFrom(it.type) } ?: false

    @Suppress("UNCHECKED_CAST")
    private fun setPlain(instance: Any, property: KProperty1<out Any, *>, value: Any?) {
        try {
            property.isAccessible = true
            if (property is KMutableProperty1<*, *>) {
                (property as KMutableProperty1<Any, Any?>).set(instance, value)
            } else {
                val current = (property as KProperty1<Any, Any?>).get(instance)
                if (current is MutableCollection<*> && value is Collection<*>) {
                    current as MutableCollection<Any?>
                    current.clear()
                    current.addAll(value)
                }
            }
        } catch (e: Exception) {
            logger.debug(e) { "Can't set ${property.name} of ${instance.javaClass.simpleName}" }
        }
    }

    private fun convert(node: JsonNode, type: KType): Any? {
        if (node.isNull) return null
        val classifier = type.classifier as? KClass<*> ?: return mapper.treeToValue(node, Any::class.java)
        val java = classifier.java
        return when {
            classifier == String::class -> if (node.isValueNode) node.asText() else node.toString()
            classifier == Boolean::class -> node.asBoolean()
            classifier == Int::class -> node.asInt()
            classifier == Long::class -> node.asLong()
            classifier == Double::class -> node.asDouble()
            classifier == Float::class -> node.asDouble().toFloat()
            DelegateProvider::class.java.isAssignableFrom(java) -> readEntity(node, java)
            java.isEnum -> java.enumConstants.firstOrNull { (it as Enum<*>).name == node.asText() }
            Iterable::class.java.isAssignableFrom(java) || Sequence::class.java.isAssignableFrom(java) -> {
                val elementType = type.arguments.firstOrNull()?.type
                val elements = node.map { if (elementType != null) convert(it, elementType) else mapper.treeToValue(it, Any::class.java) }
                when {
                    Sequence::class.java.isAssignableFrom(java) -> elements.asSequence()
                    Set::class.java.isAssignableFrom(java) -> elements.toMutableSet()
                    else -> elements.toMutableList()
                }
            }
            else -> runCatching { mapper.treeToValue(node, java) }.getOrElse { mapper.treeToValue(node, Any::class.java) }
        }
    }
}

/** Writes resource entities (and values holding them) in their REST JSON form. */
class GapEntitySerializer : JsonSerializer<DelegateProvider<*>>() {
    override fun serialize(value: DelegateProvider<*>, gen: JsonGenerator, serializers: SerializerProvider) {
        GapJson.mapper.writeTree(gen, GapJson.write(value))
    }
}

/** Reads a request body into a resource entity not bound to the store. */
class GapEntityDeserializer(private val type: Class<*>? = null) : JsonDeserializer<DelegateProvider<*>>(), ContextualDeserializer {
    override fun createContextual(ctxt: DeserializationContext, property: BeanProperty?): JsonDeserializer<*> =
        GapEntityDeserializer((property?.type ?: ctxt.contextualType)?.rawClass ?: type)

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DelegateProvider<*> =
        GapJson.readEntity(GapJson.mapper.readTree(p), type ?: throw BadRequestException("Unknown entity type"))
}
