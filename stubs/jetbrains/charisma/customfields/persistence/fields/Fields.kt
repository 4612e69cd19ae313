// Stand-in for the host server's custom field values (jetbrains.charisma.customfields.persistence.fields): the named
// values (enum values, states, versions, owned values) of a bundle, the bundles, and the handlers called when two values
// are merged.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A named value of a bundle. */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>("Field", TransientStoreContainer)

    var name: String by xdRequiredStringProp()

    var description: String? by xdStringProp()

    var bundle: XdFieldBundle<*>? by xdLink0_1(XdFieldBundle, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun toString() = name
}

class XdEnumBundleElement(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdEnumBundleElement>("EnumBundleElement", TransientStoreContainer)
}

class XdStateBundleElement(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdStateBundleElement>("StateBundleElement", TransientStoreContainer)

    var isResolved: Boolean by xdBooleanProp()
}

class XdVersionBundleElement(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdVersionBundleElement>("VersionBundleElement", TransientStoreContainer)
}

class XdOwnedBundleElement(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdOwnedBundleElement>("OwnedBundleElement", TransientStoreContainer)

    var owner: XdUser? by xdLink0_1(XdUser)
}

/** The values a field may take (named values, users, ...). */
abstract class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle>("Bundle", TransientStoreContainer)

    var name: String by xdRequiredStringProp()

    /** Whether [user] may read or change the bundle: whether he may administer projects. */
    fun isAccessible(operation: Operation, user: XdUser): Boolean =
        operation == Operation.READ || security.hasPermission(user, Permission.UPDATE_PROJECT)
}

/** A bundle of named values. */
abstract class XdFieldBundle<T : XdField>(entity: Entity) : XdBundle(entity) {
    companion object : XdNaturalEntityType<XdFieldBundle<*>>("FieldBundle", TransientStoreContainer)

    /** The values of the bundle. */
    abstract val children: XdQuery<T>

    /** The value named [name] (ignoring case). */
    fun findElement(name: String): T? = children.asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** A new value named [name]. */
    abstract fun createElement(name: String): T
}

/** A bundle of named values of one entity type (enum values, states, versions or owned values). */
class XdElementBundle(entity: Entity) : XdFieldBundle<XdField>(entity) {
    companion object : XdNaturalEntityType<XdElementBundle>("ElementBundle", TransientStoreContainer)

    /** The entity type of the values. */
    var elementType: String by xdRequiredStringProp()

    override val children: XdQuery<XdField> get() = XdField.filter { it.bundle eq this@XdElementBundle }

    override fun createElement(name: String): XdField {
        val element = XdModel.getOrThrow(elementType).entityType.new() as XdField
        element.name = name
        element.bundle = this
        return element
    }
}

/** Called when the host merges two values of bundles. */
interface MergeFieldHandler {
    fun handleFieldMerge(from: XdField, to: XdField?)
}
