/*
 * Resolves an issue's reference-typed custom field for scripts, using the project-level field
 * settings. Enum references that the parent cannot find may be made from their string form. Values
 * read now or read as old values get localized and English string forms attached. Access checks
 * follow the project field's read or update permission. Writes are gated on editability, type
 * rules and visibility, and a state-field write can update the resolved date.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.issue.updateResolvedDateAndUntag
import jetbrains.youtrack.scripts.Localization
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.persistent.operationMode
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class CustomReferenceFieldValueResolver(iterableWrapperFactory: IterableWrapperFactory?,
                                        associationEndMetaData: AssociationEndMetaData,
                                        project: XdProject,
                                        val projectCustomField: XdProjectCustomField,
                                        val prototype: XdCustomFieldPrototype,
                                        enumReferenceResolver: EnumReferenceResolver<*>?)
    : ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, enumReferenceResolver) {

    /**
     * Returns the parent's match if there is one; otherwise, when the project field accepts this
     * string, it builds a new value from it and converts that value with fromXdEntity. Else the
     * result is null.
     */
    override fun resolveEnumReference(enumReference: String): Any? {
        val value = super.resolveEnumReference(enumReference)
        return if (value == null && projectCustomField.canSetValueString(enumReference)) {
            projectCustomField.createValueFromString(enumReference)?.let {
                it.fromXdEntity()
            }
        } else {
            value
        }
    }

    /**
     * Both current and old values go through fixStringValue, so scripts see the same string forms
     * in either case.
     */
    override fun get(entity: Entity): Any? = fixStringValue(super.get(entity), entity)

    override fun getOldValue(entity: TransientEntity): Any? = fixStringValue(super.getOldValue(entity), entity as Entity)

    /**
     * Mutates the wrapper in place and returns it. Non-wrapper values, and issues whose project
     * has no such field, come back unchanged. The entity must map to an XdIssue.
     */
    private fun fixStringValue(value: Any?, entity: Entity): Any? {
        if (value is PersistentEntityWrapper) {
            val projectCustomField = prototype.getProjectCustomField((entity.toXd() as XdIssue).project) ?: return value
            val fieldValue = value.entity
            // The localized form uses the field's own renderer at PRIMITIVE detail; the English
            // form is set only when the value is an XdField, taken from its name.
            value.entityStringValue_l10n = projectCustomField.valueRenderer.render(fieldValue, DetalizationLevel.PRIMITIVE)
            (fieldValue.toXd<XdEntity>() as? XdField)?.let { field ->
                value.entityStringValue_en = field.name
            }
        }
        return value
    }

    /**
     * A null user, or a project without this field, always denies access; a write checks UPDATE
     * and a read checks READ.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        if (user == null) return false
        val issue = entity.toXd() as XdIssue
        val projectCustomField = prototype.getProjectCustomField(issue.project) ?: return false
        return projectCustomField.isAccessibleInIssue(if (write) Operation.UPDATE else Operation.READ, issue, user.toXd() as XdUser)
    }

    override fun set(source: Entity, value: Any?) {
        val unwrappedValue = this.unwrap(value)
        val prototype = this.prototype
        val type = prototype.type
        val issue = source.toXd() as XdIssue
        // When the issue's project lacks this field, visibility counts as false.
        val isFieldVisibleInIssue = prototype.getProjectCustomField(issue.project)?.isVisibleInIssue(issue)
                ?: false
        val canSetValue = when {
            // A user field set during import only needs the field to be visible; both the
            // editability assertion and the type's own value check are skipped.
            type is UserFieldType && operationMode.currentControlDomain == AccessControlDomain.IMPORT -> isFieldVisibleInIssue
            else -> {
                // This runs before the type check. With no project field it throws through the
                // non-null assertion, before the visibility result is used.
                assertCanSetValue(issue)
                type.canSetValue(issue, prototype, unwrappedValue) && isFieldVisibleInIssue
            }
        }

        if (canSetValue) {
            prototype.setValue(issue, unwrappedValue)
            // Once the new state is stored, the resolved date and tags are refreshed, but only for
            // single-state fields and only when the rule engine is enabled.
            if (prototype.type == singleStateFieldType && !ruleEngine.isDisabled) {
                updateResolvedDateAndUntag(issue)
            }
        } else {
            // Any refused write throws a localized error naming the field, so the value stays
            // unchanged.
            throw LocalizedLogicException(LocalizationObject(Localization.cantSetValue, prototype.name))
        }
    }

    private fun assertCanSetValue(issue: XdIssue) {
        // The non-null assertion throws NullPointerException if the issue's project has no such
        // field.
        prototype.getProjectCustomField(issue.project)!!.assertCanBeEdited()
    }
}
