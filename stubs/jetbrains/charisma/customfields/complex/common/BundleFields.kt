// Stand-in for the host server's bundle fields (jetbrains.charisma.customfields.complex.common): field types whose values
// are entities (named values of a bundle, users, groups), kept on an issue as links named after the field's prototype
// id; the project field of such a type, with its bundle; the bundle new project fields of a prototype take.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdElementBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1

/** A field type whose values are entities of the type [getValueType]. */
abstract class EntityCustomFieldType<T, V : XdEntity>(name: String, valueType: String, multiValue: Boolean, namePresentation: String) :
    CustomFieldType<T, V>(name, valueType, multiValue, namePresentation) {

    override fun registerAssociation(prototype: XdCustomFieldPrototype) {
        val model = DnqUtils.getModelMetaData() as? ModelMetaDataImpl ?: return
        if (model.hasAssociation(XdIssue.entityType, valueType, prototype.id)) return
        model.addAssociation(
            XdIssue.entityType, valueType, AssociationType.Directed,
            prototype.id, if (isMultiValue) AssociationEndCardinality._0_n else AssociationEndCardinality._0_1,
            false, false, false, false,
            null, null, false, false, false, false
        )
    }

    override fun getValue(issue: XdIssue, prototype: XdCustomFieldPrototype): Any? =
        if (isMultiValue) issue.entity.getLinks(prototype.id).asQuery(XdModel.getOrThrow(valueType).entityType)
        else issue.entity.getLink(prototype.id)?.toXd<XdEntity>()

    override fun setValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?) {
        val links = issue.entity
        links.deleteLinks(prototype.id)
        entitiesOf(value).forEach { links.addLink(prototype.id, it) }
    }

    override fun canSetValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?): Boolean {
        val values = entitiesOf(value)
        if (!isMultiValue && values.size > 1) return false
        val allowed = XdModel.typeAndSubtypes(valueType)
        return values.all { it.type in allowed }
    }

    private fun entitiesOf(value: Any?): List<Entity> = when (value) {
        null -> emptyList()
        is Entity -> listOf(value)
        is XdEntity -> listOf(value.entity)
        is Iterable<*> -> value.flatMap { entitiesOf(it) }
        else -> throw IllegalArgumentException("$value is not a value of a field of type $name")
    }
}

/** A field type whose values are the named values of a bundle. */
open class BundleCustomFieldType<T, V : XdEntity>(name: String, valueType: String, multiValue: Boolean, namePresentation: String) :
    EntityCustomFieldType<T, V>(name, valueType, multiValue, namePresentation) {

    override fun createProjectCustomField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField =
        XdBundleProjectCustomField.new {
            this.prototype = prototype
            this.project = project
            this.bundle = (prototype.defaults as? XdBundleCustomFieldDefaults)?.bundle ?: XdElementBundle.new {
                this.name = "${prototype.name} (${project.shortName})"
                this.elementType = valueType
            }
        }
}

/** A field whose values are the named values of its bundle. */
class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField", TransientStoreContainer)

    override var bundle: XdFieldBundle<*> by xdLink1(XdFieldBundle)

    override fun canSetValueString(value: String): Boolean = true

    override fun createValueFromString(value: String): XdEntity? = bundle.findElement(value) ?: bundle.createElement(value)
}

/** The bundle new project fields of a prototype take. */
class XdBundleCustomFieldDefaults(entity: Entity) : XdCustomFieldDefaults(entity) {
    companion object : XdNaturalEntityType<XdBundleCustomFieldDefaults>("BundleCustomFieldDefaults", TransientStoreContainer)

    var bundle: XdFieldBundle<*>? by xdLink0_1(XdFieldBundle, onTargetDelete = OnDeletePolicy.CLEAR)
}
