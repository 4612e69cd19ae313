// Stand-in for the host REST framework's (GAP) property delegates: the builders (string(), boolean(), readOnlyDelegate{},
// nullableDelegate{}, ...) that declare the properties of a resource entity, and the delegate and metadata types the
// module's own delegates extend. A delegate reads and writes the store entity the resource entity is bound to, or the
// values of an unbound instance (a request body).
package jetbrains.gap.resource.metadata

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.youtrack.gaprest.db.ChildSync
import jetbrains.youtrack.gaprest.db.SimpleAccess
import jetbrains.youtrack.gaprest.db.TextAccess
import jetbrains.youtrack.gaprest.db.helpers.ParentLinkDelegate
import kotlin.reflect.KProperty
import kotlin.reflect.KType

/** What a delegate knows of its property. */
interface MetaData<R, T>

/** Metadata of a plain property. */
class SimpleMetaData<R, T> : MetaData<R, T>

/** Metadata of a link: its store name (null: the property name) and the factory of its sub-resource. */
class LinkMetaData<R, T>(val name: String?, val resourceFactory: ResourceFactory<R, *>?) : MetaData<R, T>

/** A property delegate of a resource entity. */
interface Delegate<R, T> {
    operator fun getValue(thisRef: R, property: KProperty<*>): T

    operator fun setValue(thisRef: R, property: KProperty<*>, value: T)
}

/** A delegate the module writes itself for a computed property. */
abstract class PropertyDelegate<R, T> : Delegate<R, T>

/** A delegate of a link to another resource entity. */
abstract class LinkDelegate<R, T>(val meta: LinkMetaData<R, T>) : Delegate<R, T?> {
    /** The same delegate for a link of another name. */
    open fun cloneWith(meta: LinkMetaData<R, T>): LinkDelegate<R, T> = this
}

/** A delegate of the children of the entity, listed by [factory] (given the owner, link name, opposite name and class). */
class DelegateImpl<R, C>(
    private val factory: (R, String?, String?, Class<out C>?) -> Iterable<C>,
    private val type: Class<C>,
    private val oppositeName: String?,
    val meta: LinkMetaData<R, Collection<C?>?>
) : Delegate<R, Collection<C?>?>, NamedDelegate {
    override var gapName: String? = meta.name

    override fun getValue(thisRef: R, property: KProperty<*>): Collection<C?>? =
        factory(thisRef, gapName ?: property.name, oppositeName, type).toList()

    override fun setValue(thisRef: R, property: KProperty<*>, value: Collection<C?>?) =
        ChildSync.sync(thisRef as Any, listOf(gapName ?: property.name), type, value.orEmpty().filterNotNull())
}

/** A delegate whose store name the builder's `by` sets. */
interface NamedDelegate {
    var gapName: String?
}

/** How a delegated property is read and written while its owner is bound to a store entity. */
abstract class PropertyAccess {
    abstract fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>): Any?

    open fun write(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>, value: Any?): Unit =
        throw BadRequestException("'${property.name}' can't be changed")

    /** The factory of the property's sub-resource, when it has its own. */
    open val resourceFactory: Any? get() = null

    /** The inner delegate, for delegates built around one. */
    open val inner: Delegate<*, *>? get() = null

    /** Whether the property is the link to the entity's parent (set first when an entity is created). */
    open val isParentLink: Boolean get() = false

    /** Names the store field (the builder's `by`). */
    open fun rename(name: String) {}
}

/** The common part of the delegates the builders give. */
abstract class GapDelegateBase internal constructor(internal val access: PropertyAccess) {
    internal var dbName: String? = null
    internal var factory: Any? = null

    /** The factory of the sub-resource of the property: the one given with `resource`, or the delegate's own. */
    val resourceFactory: Any? get() = factory ?: access.resourceFactory

    internal fun read(thisRef: Any?, property: KProperty<*>, default: Any?): Any? {
        val owner = thisRef as DelegateProvider<*>
        val value = if (owner.isDetached) owner.gapValues[property.name]
        else access.read(owner, names(property), property)
        return value ?: default ?: defaultFor(property.returnType)
    }

    internal fun write(thisRef: Any?, property: KProperty<*>, value: Any?) {
        val owner = thisRef as DelegateProvider<*>
        if (owner.isDetached) owner.gapValues[property.name] = value
        else access.write(owner, names(property), property, value)
    }

    internal fun names(property: KProperty<*>): List<String> = listOfNotNull(dbName, property.name).distinct()

    private fun defaultFor(type: KType): Any? = if (type.isMarkedNullable) null else when (type.classifier) {
        Boolean::class -> false
        Int::class -> 0
        Long::class -> 0L
        Double::class -> 0.0
        String::class -> ""
        else -> null
    }
}

/** A property delegate of a resource entity, typed by the value it gives. */
class GapDelegate<T> internal constructor(access: PropertyAccess, private val default: T) : GapDelegateBase(access) {
    /** Names the store field the property is kept in. */
    fun `by`(name: String): GapDelegate<T> = apply { dbName = name; access.rename(name) }

    /** Gives the property a sub-resource made by [factory]. */
    fun resource(factory: Any): GapDelegate<T> = apply { this.factory = factory }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = read(thisRef, property, default) as T

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(thisRef, property, value)
}

/** A property delegate whose value type is the property's own. */
class UntypedGapDelegate internal constructor(access: PropertyAccess) : GapDelegateBase(access) {
    fun `by`(name: String): UntypedGapDelegate = apply { dbName = name; access.rename(name) }

    @Suppress("UNCHECKED_CAST")
    operator fun <V> getValue(thisRef: Any?, property: KProperty<*>): V = read(thisRef, property, null) as V

    operator fun <V> setValue(thisRef: Any?, property: KProperty<*>, value: V) = write(thisRef, property, value)
}

/** Reads a value computed by [getter]; the value is not written from a request. */
internal class GetterAccess(private val getter: () -> Any?, private val readOnlyFactory: Any? = null) : PropertyAccess() {
    override fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>) = getter()

    override val resourceFactory: Any? get() = readOnlyFactory
}

/** Reads and writes through the delegate [factory] makes (once per owner). */
internal class InnerAccess(private val factory: () -> Delegate<*, *>) : PropertyAccess() {
    private var name: String? = null

    @Suppress("UNCHECKED_CAST")
    private val delegate: Delegate<Any?, Any?> by lazy {
        val made = factory()
        val name = name
        when {
            name == null -> made
            made is LinkDelegate<*, *> ->
                (made as LinkDelegate<Any?, Any?>).cloneWith(LinkMetaData(name, made.meta.resourceFactory as ResourceFactory<Any?, *>?))
            made is NamedDelegate -> made.also { it.gapName = name }
            else -> made
        } as Delegate<Any?, Any?>
    }

    override fun rename(name: String) {
        this.name = name
    }

    override val inner: Delegate<*, *> get() = delegate

    override val isParentLink: Boolean get() = delegate is ParentLinkDelegate<*>

    override fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>): Any? = delegate.getValue(owner, property)

    override fun write(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>, value: Any?) =
        delegate.setValue(owner, property, value)

    override val resourceFactory: Any?
        get() = when (val current = delegate) {
            is LinkDelegate<*, *> -> current.meta.resourceFactory
            is DelegateImpl<*, *> -> current.meta.resourceFactory
            else -> null
        }
}

fun string(): GapDelegate<String?> = GapDelegate(SimpleAccess(String::class.java), null)

fun string_required(): GapDelegate<String> = GapDelegate(SimpleAccess(String::class.java), "")

fun boolean(): GapDelegate<Boolean> = GapDelegate(SimpleAccess(Boolean::class.java), false)

fun integer(): GapDelegate<Int> = GapDelegate(SimpleAccess(Int::class.java), 0)

fun long(): GapDelegate<Long> = GapDelegate(SimpleAccess(Long::class.java), 0L)

/** A long text (kept as a blob). */
fun text(): GapDelegate<String?> = GapDelegate(TextAccess, null)

/** Metadata of a plain property. */
fun <R, T> simple(): MetaData<R, T> = SimpleMetaData()

/** A computed value, not written from requests. */
@Suppress("UNCHECKED_CAST")
fun <T> readOnlyDelegate(getter: () -> T): GapDelegate<T> = GapDelegate(GetterAccess(getter), null as T)

@Suppress("UNUSED_PARAMETER")
fun <T> readOnlyDelegate(owner: DelegateProvider<*>, getter: () -> T): GapDelegate<T> = readOnlyDelegate(getter)

/** A computed value whose sub-resource [factory] makes. */
@Suppress("UNCHECKED_CAST")
fun <T> readOnlyDelegate(factory: ReadOnlyResourceFactory<*, *>, getter: () -> T): GapDelegate<T> =
    GapDelegate(GetterAccess(getter, factory), null as T)

/** A computed entity that a request updates through the owner's updateFrom. */
@Suppress("UNCHECKED_CAST")
fun <T> editableDelegate(getter: () -> T): GapDelegate<T> = GapDelegate(GetterAccess(getter), null as T)

@Suppress("UNUSED_PARAMETER")
fun <T> editableDelegate(owner: DelegateProvider<*>, getter: () -> T): GapDelegate<T> = editableDelegate(getter)

/** A property kept by the delegate [factory] makes. */
fun <T> nullableDelegate(factory: () -> Delegate<*, T>): GapDelegate<T?> = GapDelegate(InnerAccess(factory), null)

@Suppress("UNUSED_PARAMETER")
fun <T> nullableDelegate(owner: DelegateProvider<*>, factory: () -> Delegate<*, T>): GapDelegate<T?> = nullableDelegate(factory)

/** A property kept by the delegate [factory] makes, of the property's own type. */
fun delegate(factory: () -> Delegate<*, *>): UntypedGapDelegate = UntypedGapDelegate(InnerAccess(factory))
