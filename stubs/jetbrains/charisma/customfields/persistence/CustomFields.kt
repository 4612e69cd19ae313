// Stand-in for the host server's issue custom fields (jetbrains.charisma.customfields.persistence): a prototype defines a
// field (name and type) for all projects; a project custom field attaches it to one project (with the bundle of values
// for fields of entity values). The values of a field on an issue are kept on the issue: under the prototype's id as a
// property (simple types) or as a link (entity values).
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.util.findById
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** The definition of a custom field: its name and type, shared by the projects the field is attached to. */
class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", TransientStoreContainer) {
        /** The prototype named [name] (ignoring case), of [type] when there are several of that name. */
        fun findPrototype(name: String, type: CustomFieldType<*, *>): XdCustomFieldPrototype? {
            val named = all().asSequence().filter { it.name.equals(name, ignoreCase = true) }.toList()
            return named.firstOrNull { it.typeName == type.name } ?: named.firstOrNull()
        }

        /** The prototype of the id (see [id]). */
        fun findPrototypeById(id: String): XdCustomFieldPrototype? = findById(id)

        /** The prototype of [type] named [name]; made when there is none of that name. */
        fun findOrCreate(name: String, type: CustomFieldType<*, *>): XdCustomFieldPrototype =
            findPrototype(name, type) ?: new {
                this.name = name
                this.typeName = type.name
            }
    }

    var name: String by xdRequiredStringProp()

    var localizedName: String? by xdStringProp()

    /** The name of the field's type (see [CustomFieldType.getName]). */
    var typeName: String by xdRequiredStringProp()

    var defaults: XdCustomFieldDefaults? by xdLink0_1(XdCustomFieldDefaults, onDelete = OnDeletePolicy.CASCADE)

    /** The containers of the data the apps attach to the field. */
    val pluggedDatas: EntityIterable get() = entity.getLinks("pluggedDataContainers")

    val type: CustomFieldType<*, *>
        @JvmName("typeOf") get() = customFieldTypesManager.getType(typeName)

    fun getType(): CustomFieldType<*, *> = type

    /** The id of the field: the name of the issue property or link its values are kept in. */
    val id: String get() = xdId

    val presentation: String get() = localizedName ?: name

    /** The fields of this prototype in the projects. */
    val instances: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.filter { it.prototype eq this@XdCustomFieldPrototype }

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? =
        XdProjectCustomField.query((XdProjectCustomField::prototype eq this) and (XdProjectCustomField::project eq project)).firstOrNull()

    fun findOrCreateProjectCustomField(project: XdProject): XdProjectCustomField =
        getProjectCustomField(project) ?: type.createProjectCustomField(this, project)

    fun getValue(issue: XdIssue): Any? = type.getValue(issue, this)

    fun setValue(issue: XdIssue, value: Any?) = type.setValue(issue, this, value)

    override fun toString() = "Custom field $name ($typeName)"
}

/** The defaults that new project fields of a prototype take. */
abstract class XdCustomFieldDefaults(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldDefaults>("CustomFieldDefaults", TransientStoreContainer)
}

/** A custom field attached to a project. */
abstract class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", TransientStoreContainer) {
        /** The field of [project] named [name] (ignoring case). */
        fun findProjectCustomField(name: String, project: XdProject): XdProjectCustomField? =
            project.fields.asSequence().firstOrNull { it.prototype.name.equals(name, ignoreCase = true) }
    }

    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    /** The values the field may take, for fields of entity values. */
    open val bundle: XdBundle? get() = null

    /** Renders values of the field as text. */
    val valueRenderer: ValueRenderer get() = ValueRenderer

    /** Whether [value] names a value the field can take (see [createValueFromString]). */
    open fun canSetValueString(value: String): Boolean = false

    /** The value of the field named [value]; made in the field's bundle when there is none. */
    open fun createValueFromString(value: String): XdEntity? = null

    /** Whether [user] may read ([Operation.READ]) or change the field on [issue]: whether he may so access the issue. */
    fun isAccessibleInIssue(operation: Operation, issue: XdIssue, user: XdUser): Boolean =
        security.isAccessible(issue, operation, user)

    /** Whether the field is shown on [issue]; the stand-in host has no conditional fields. */
    fun isVisibleInIssue(@Suppress("UNUSED_PARAMETER") issue: XdIssue): Boolean = true

    /** Fails when the field can't be changed; in the stand-in host every field can. */
    fun assertCanBeEdited() {}

    object ValueRenderer {
        fun render(value: Entity?, @Suppress("UNUSED_PARAMETER") level: DetalizationLevel): String = when (val xdValue = value?.toXd<XdEntity>()) {
            null -> ""
            is XdField -> xdValue.name
            is XdUser -> xdValue.getVisibleName()
            is XdUserGroup -> xdValue.name
            else -> xdValue.xdId
        }
    }
}

/** A field of a simple type (string, number, date, period, text). */
class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdSimpleProjectCustomField>("SimpleProjectCustomField", TransientStoreContainer)
}

/** A field whose values are users. */
class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdUserProjectCustomField>("UserProjectCustomField", TransientStoreContainer)

    override var bundle: jetbrains.charisma.customfields.complex.user.XdUserBundle
        by xdLink1(jetbrains.charisma.customfields.complex.user.XdUserBundle, onDelete = OnDeletePolicy.CASCADE)
}

/** A field whose values are user groups (any group of the server). */
class XdGroupProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdGroupProjectCustomField>("GroupProjectCustomField", TransientStoreContainer)

    override fun canSetValueString(value: String): Boolean = XdUserGroup.find(value) != null

    override fun createValueFromString(value: String): XdEntity? = XdUserGroup.find(value)
}

/** The custom fields of the project. */
val XdProject.fields: XdQuery<XdProjectCustomField>
    @JvmName("fieldsOf") get() = XdProjectCustomField.filter { it.project eq this@fields }

fun XdProject.getFields(): XdQuery<XdProjectCustomField> = fields
