// Stand-in for the host REST framework's (gaprest) link delegates of resource entities bound to store entities:
// directed links to other resource entities, parent and children links, and long texts.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.GapDelegate
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.NamedDelegate
import jetbrains.gap.resource.metadata.PropertyAccess
import jetbrains.youtrack.gaprest.db.ChildSync
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XdAccess
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** A long text of the store entity; subclasses may change what is read. */
open class TextWrapper<R>(private val meta: MetaData<R, String?>?) : Delegate<R, String?>, NamedDelegate {
    override var gapName: String? = null

    override fun getValue(thisRef: R, property: KProperty<*>): String? =
        XdAccess.readText(thisRef as DelegateProvider<*>, listOfNotNull(gapName, property.name))

    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) =
        XdAccess.writeScalar(thisRef as DelegateProvider<*>, listOfNotNull(gapName, property.name), value, blob = true)
}

/** A link to one resource entity of the class [type]. */
open class DirectedWrapper<R, T : Any>(private val type: Class<T>, meta: LinkMetaData<R, T>) : LinkDelegate<R, T>(meta) {
    override fun getValue(thisRef: R, property: KProperty<*>): T? = readLink(thisRef, listOfNotNull(meta.name, property.name), type)

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) =
        writeLink(thisRef, listOfNotNull(meta.name, property.name), type, value, parent = false)

    override fun cloneWith(meta: LinkMetaData<R, T>): LinkDelegate<R, T> = DirectedWrapper(type, meta)
}

/** The parent of the entity, shown as [type]. */
class ParentLinkDelegate<P : Any>(private val type: Class<P>) : Delegate<Any?, P?>, NamedDelegate {
    override var gapName: String? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): P? =
        readLink(thisRef, listOfNotNull(gapName, property.name), type, parent = true)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: P?) =
        writeLink(thisRef, listOfNotNull(gapName, property.name), type, value, parent = true)
}

private fun <T : Any> readLink(owner: Any?, names: List<String>, type: Class<T>, parent: Boolean = false): T? =
    XdAccess.linked(owner as DatabaseEntity, names, type, parent).firstOrNull()?.let { XodusDatabase.wrap(type, it) }

private fun writeLink(owner: Any?, names: List<String>, type: Class<*>, value: Any?, parent: Boolean) {
    @Suppress("UNCHECKED_CAST")
    val target = (value as DatabaseEntity?)?.let { XodusDatabase.find(it, type as Class<DatabaseEntity>) }
    XdAccess.setLink(owner as DatabaseEntity, names, target?.entity, type, parent)
}

private class LinkAccess(private val type: Class<*>, private val parent: Boolean) : PropertyAccess() {
    override fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>): Any? =
        readLink(owner, names, type, parent)

    override fun write(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>, value: Any?) =
        writeLink(owner, names, type, value, parent)

    override val isParentLink: Boolean get() = parent
}

private class ManyLinkAccess(private val type: Class<*>) : PropertyAccess() {
    override fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>): Any? =
        XdAccess.linked(owner as DatabaseEntity, names, type, parent = false).map { XodusDatabase.wrap(type, it) }

    @Suppress("UNCHECKED_CAST")
    override fun write(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>, value: Any?) {
        val targets = (value as Collection<*>?).orEmpty().map { XodusDatabase.find(it as DatabaseEntity, type as Class<DatabaseEntity>).entity }
        XdAccess.setLinks(owner as DatabaseEntity, names, targets, type)
    }
}

private class ChildrenAccess(
    private val type: Class<*>,
    private val list: ((DatabaseEntity, String) -> Iterable<*>)? = null
) : PropertyAccess() {
    override fun read(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>): Any? =
        list?.invoke(owner as DatabaseEntity, names.first())?.toList()
            ?: XdAccess.linked(owner as DatabaseEntity, names, type, parent = false).map { XodusDatabase.wrap(type, it) }

    override fun write(owner: DelegateProvider<*>, names: List<String>, property: KProperty<*>, value: Any?) =
        ChildSync.sync(owner, names, type, (value as Collection<*>?).orEmpty().filterNotNull())

    @Suppress("UNCHECKED_CAST")
    override val resourceFactory: Any get() = ChildEntitySequenceResourceFactory<Any?, Any>(type as Class<Any>)
}

/** A link to one resource entity of the class [type]. */
fun <T : Any> directed(type: Class<T>): GapDelegate<T?> = GapDelegate(LinkAccess(type, parent = false), null)

@Suppress("UNUSED_PARAMETER")
fun <T : Any> directed(owner: DelegateProvider<*>, type: Class<T>): GapDelegate<T?> = directed(type)

inline fun <reified T : Any> directed(): GapDelegate<T?> = directed(T::class.java)

/** Links to many resource entities of the class [type]. */
fun <T : Any> directed_many(type: Class<T>): GapDelegate<Collection<T>> = GapDelegate(ManyLinkAccess(type), emptyList())

/** A link to an enumeration value shown as [type]. */
fun <T : Any> directed_enum(type: Class<T>): GapDelegate<T?> = directed(type)

/** The parent, which lists the entity in its property [opposite]. */
fun <P : Any> parent_many(opposite: KProperty1<P, *>): GapDelegate<P?> = GapDelegate(LinkAccess(ownerOf(opposite), parent = true), null)

/** The parent of the class [type], which lists the entity in its property [opposite] (for nullableDelegate). */
@Suppress("UNUSED_PARAMETER")
fun <P : Any> parent_many_wrapper(type: Class<P>, opposite: KProperty1<P, *>): Delegate<Any?, P?> = ParentLinkDelegate(type)

/** The children of the class [type]; each holds the entity in its property [opposite]. */
@Suppress("UNUSED_PARAMETER")
fun <C : Any> child_many(type: Class<C>, opposite: KProperty1<C, *>): GapDelegate<Collection<C>> =
    GapDelegate(ChildrenAccess(type), emptyList())

/** The children of the class [type], listed by the collection [factory] makes (owner, link name, opposite name, class). */
fun <R, C : Any> child_collection(
    type: Class<C>,
    oppositeName: String,
    factory: (R, String, String, Class<out C>?) -> Iterable<C>
): GapDelegate<Collection<C>> {
    @Suppress("UNCHECKED_CAST")
    val list = { owner: DatabaseEntity, name: String -> factory(owner as R, name, oppositeName, type) }
    return GapDelegate(ChildrenAccess(type, list), emptyList())
}

@Suppress("UNCHECKED_CAST")
private fun <P : Any> ownerOf(property: KProperty1<P, *>): Class<P> =
    (((property as? CallableReference)?.owner as? KClass<*>) ?: property.parameters.first().type.classifier as KClass<*>).java as Class<P>
